/*
 * Splits a raw attachment-server message into common header fields and a payload that
 * type-specific subclasses parse further. The header fields are package-private so the subclass
 * constructors in this package can copy them.
 */
package com.baidu.hi.attachment.response;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AttachmentsResponse {


    short version;
    public short serverType;
    short checkByte;
    int sourceId;
    long uid;
    int busyFlag;
    int speedLimit;

    byte[] payload;

    public static AttachmentsResponse parse(byte[] bytes) {
        AttachmentsResponse response = new AttachmentsResponse();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            response.version = CommonUtils.readShort(dis);
            response.serverType = CommonUtils.readShort(dis);
            response.checkByte = CommonUtils.readShort(dis);
            // Read and discarded only to keep the stream lined up with the next field; the same is
            // done again before busyFlag.
            CommonUtils.readShort(dis);
            response.sourceId = CommonUtils.readInt(dis);

            CommonUtils.readInt(dis);

            response.busyFlag = CommonUtils.readInt(dis);
            response.speedLimit = CommonUtils.readInt(dis);

            response.uid = CommonUtils.readLong(dis);

            byte[] reverse = new byte[4];
            dis.read(reverse);

            // The payload is whatever follows the first 36 bytes, e.g. a 50-byte message leaves 14
            // bytes; a message of 36 bytes or fewer gives an empty array instead of a negative
            // size.
            response.payload = new byte[Math.max(0, bytes.length - 36)];
            dis.read(response.payload);
        } catch (IOException ie) {
            // If reading fails before the payload is allocated, payload stays null in the returned
            // object.
            LogUtil.e(TAG, "createAttachmentsResponse", ie);
        } finally {
            try {
                dis.close();
            } catch (IOException ie) {
                LogUtil.e(TAG, "finally createAttachmentsResponse", ie);
            }
        }
        return response;
    }

    private static final String TAG = "AttachmentsResponse";
}
