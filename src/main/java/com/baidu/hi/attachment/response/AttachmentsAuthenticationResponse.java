/*
 * Builds an authentication reply from an already parsed AttachmentsResponse. The common header
 * fields are copied across, and the payload is read for the session id, heartbeat time, encryption
 * flag and result code. A read failure is logged and the object is still returned with the fields
 * read before it, the rest left at zero or false.
 */
package com.baidu.hi.attachment.response;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AttachmentsAuthenticationResponse extends AttachmentsResponse {


    private boolean encrypted;
    public long sessionId;
    public int heartbeatTime;
    public int result;

    /**
     * Copies the header fields but not the payload, which is read only inside parseAuthentication.
     */
    private AttachmentsAuthenticationResponse(AttachmentsResponse resp) {
        this.version = resp.version;
        this.serverType = resp.serverType;
        this.checkByte = resp.checkByte;
        this.sourceId = resp.sourceId;
        this.uid = resp.uid;
        this.busyFlag = resp.busyFlag;
        this.speedLimit = resp.speedLimit;
    }


    public static AttachmentsAuthenticationResponse parseAuthentication(AttachmentsResponse response) {
        if (response == null) {
            return null;
        }
        AttachmentsAuthenticationResponse resp = new AttachmentsAuthenticationResponse(response);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response.payload));
        try {
            resp.sessionId = CommonUtils.readLong(dis);
            resp.heartbeatTime = CommonUtils.readInt(dis);
            // Only a byte of exactly 1 counts as encrypted; 0, 2 or any other value reads as
            // false.
            resp.encrypted = dis.readByte() == 1;
            // readByte is signed, so result ranges from -128 to 127; a 0xFF byte becomes -1.
            resp.result = dis.readByte();
        } catch (IOException ie) {
            LogUtil.e(TAG, "getAttachmentsAuthenticationResponse", ie);
        } finally {
            try {
                dis.close();
            } catch (IOException ie) {
                LogUtil.e(TAG, "finally getAttachmentsAuthenticationResponse", ie);
            }
        }
        return resp;
    }

    @Override
    public String toString() {
        return "AttachmentsAuthenticationResponse[version=" + version +
                ", serverType=" + serverType +
                ", checkByte=" + checkByte +
                ", soureId=" + sourceId +
                ", uid=" + uid +
                ", busyFlag=" + busyFlag +
                ", speedLimit=" + speedLimit +
                ", sessionId=" + sessionId +
                ", hbTime=" + heartbeatTime +
                ", isEncript=" + encrypted +
                ", result=" + result + "]";
    }


    private static final String TAG = "AttachmentsAuthenticationResponse";

}
