/*
 * Reads an upload-status reply from the payload of a parsed AttachmentsResponse: session id,
 * sequence, MD5 as hex, file id, status, two counts and a size field, then a list of per-slice
 * entries. The number of entries comes from successCount, and each entry is a pair of shorts
 * stored as a two-element array in sliceStatuses. On a read error the error is logged and the
 * partial result is returned.
 */
package com.baidu.hi.attachment.response;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AttachmentsUploadStatusQueryResponse extends AttachmentsResponse {
    public long sessionId;
    public int seq;
    public String md5;
    public long fid;
    public short status;
    private short successCount;
    private short errorCount;
    /**
     * Filled only by parseUploadStatus, one short[2] per entry in payload order; the field is
     * final, so the list itself is never replaced.
     */
    public final List<short[]> sliceStatuses = new ArrayList<short[]>();
    public int compatibleSize;


    private AttachmentsUploadStatusQueryResponse(AttachmentsResponse resp) {
        this.version = resp.version;
        this.serverType = resp.serverType;
        this.checkByte = resp.checkByte;
        this.sourceId = resp.sourceId;
        this.uid = resp.uid;
        this.busyFlag = resp.busyFlag;
        this.speedLimit = resp.speedLimit;
    }

    public static AttachmentsUploadStatusQueryResponse parseUploadStatus(AttachmentsResponse response) {
        if (response == null) {
            return null;
        }
        AttachmentsUploadStatusQueryResponse resp = new AttachmentsUploadStatusQueryResponse(response);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(response.payload));
        try {
            resp.sessionId = CommonUtils.readLong(dis);
            resp.seq = CommonUtils.readInt(dis);
            byte[] md5Bytes = new byte[16];
            dis.read(md5Bytes);
            resp.md5 = bytesToHexString(md5Bytes);
            resp.fid = CommonUtils.readLong(dis);
            resp.status = CommonUtils.readShort(dis);
            resp.successCount = CommonUtils.readShort(dis);
            // errorCount is read and shown by toString but does not set how many entries follow.
            resp.errorCount = CommonUtils.readShort(dis);
            resp.compatibleSize = CommonUtils.readInt(dis);

            // Eight reserved bytes are skipped before the entry list.
            byte[] reverse = new byte[8];
            dis.read(reverse);
            // E.g. a successCount of 3 reads six shorts into three pairs; a zero or negative count
            // reads none, and a failure partway keeps the pairs read so far.
            for (int i = 0; i < resp.successCount; i++) {
                short[] ele = new short[2];
                ele[0] = CommonUtils.readShort(dis);
                ele[1] = CommonUtils.readShort(dis);
                resp.sliceStatuses.add(ele);
            }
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
     * Same conversion as in the slice-download reply: each byte becomes two lowercase hex digits,
     * e.g. 0x05 gives "05"; null or empty input gives null.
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
        return "AttachmentsUploadStatusQueryResponse{" +
                "sessionId=" + sessionId +
                ", seq=" + seq +
                ", md5='" + md5 + '\'' +
                ", fid=" + fid +
                ", status=" + status +
                ", successCount=" + successCount +
                ", errorCount=" + errorCount +
                ", compatibleSize=" + compatibleSize +
                '}';
    }

    private static final String TAG = "AttachmentsUploadStatusQueryResponse";
}
