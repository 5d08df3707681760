/*
 * Reads a slice-download reply from the payload of a parsed AttachmentsResponse: session and file
 * ids, an MD5 turned into lowercase hex, status, slice position and lengths, then the slice bytes.
 * Any read error, including a rejected slice length, is logged and the partly filled object is
 * returned, so data can be null.
 */
package com.baidu.hi.attachment.response;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AttachmentsSliceDownloadResponse extends AttachmentsResponse {
    private long sessionId;
    public String md5;
    private long fid;
    public short status;
    public int size;
    public int sliceIndex;
    public int offset;
    public int len;
    public byte[] data;

    private AttachmentsSliceDownloadResponse(AttachmentsResponse resp) {
        this.version = resp.version;
        this.serverType = resp.serverType;
        this.checkByte = resp.checkByte;
        this.sourceId = resp.sourceId;
        this.uid = resp.uid;
        this.busyFlag = resp.busyFlag;
        this.speedLimit = resp.speedLimit;
    }

    public static AttachmentsSliceDownloadResponse parseSliceDownload(AttachmentsResponse response) {
        if (response == null) {
            return null;
        }
        AttachmentsSliceDownloadResponse resp = new AttachmentsSliceDownloadResponse(response);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response.payload));
        try {
            resp.sessionId = CommonUtils.readLong(dis);
            // The MD5 field is a fixed 16 bytes, giving a 32-character hex string.
            byte[] md5Bytes = new byte[16];
            dis.read(md5Bytes);
            resp.md5 = bytesToHexString(md5Bytes);
            resp.fid = CommonUtils.readLong(dis);
            resp.status = CommonUtils.readShort(dis);
            // sliceIndex is an int but is read as a short, so it keeps the short's sign.
            resp.sliceIndex = CommonUtils.readShort(dis);
            resp.offset = CommonUtils.readInt(dis);
            resp.len = CommonUtils.readInt(dis);
            resp.size = CommonUtils.readInt(dis);
            // Twelve reserved bytes are skipped so that the slice data starts at the right place.
            byte[] reverse = new byte[12];
            dis.read(reverse);
            // len must fit in what is left of the payload, e.g. len 100 with 60 bytes left throws,
            // so data is never allocated from a negative or oversized length.
            if (resp.len < 0 || resp.len > dis.available()) {
                throw new IOException("invalid slice length: " + resp.len);
            }
            resp.data = new byte[resp.len];
            dis.read(resp.data);
        } catch (IOException ie) {
            LogUtil.e(TAG, "getAttachmentsResponse", ie);
        } finally {
            try {
                dis.close();
            } catch (IOException ie) {
                LogUtil.e(TAG, "finally getAttachmentsResponse", ie);
            }
        }
        return resp;
    }


    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, with a leading zero
     * added when needed: 0x0A gives "0a" and -1 gives "ff". Null or empty input returns null.
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (byte aSrc : src) {
            int v = aSrc & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        return "AttachmentsSliceDowloadResponse{" +
                "sessionId=" + sessionId +
                ", md5='" + md5 + '\'' +
                ", fid=" + fid +
                ", status=" + status +
                '}';
    }

    private static final String TAG = "AttachmentsSliceDowloadResponse";
}
