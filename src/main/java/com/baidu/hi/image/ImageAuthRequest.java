/*
 * Builds the authentication payload sent for an image connection. For service type 3 it serializes
 * a packet made of the session id, the token, one encrypt byte and a reserved block. For any other
 * service type it returns the token array as passed in. The reserved block is twelve zero bytes
 * whichever constructor was used.
 */
package com.baidu.hi.image;

import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

class ImageAuthRequest {
    private final byte[] token;
    /**
     * A single zero byte that is written between the token and the reserved block.
     */
    private final byte[] encrypt = { 0};
    private byte[] reserve;
    private long sessionId;

    /**
     * The token-only constructor leaves sessionId at 0 and reserve null. buildPacket later fills
     * in a 12-byte reserve, so the packet layout is the same for both constructors.
     */
    public ImageAuthRequest(byte[] bytes) {
        this.token = bytes;
    }

    public ImageAuthRequest(long nSid, byte[] dwToken) {
        this.sessionId = nSid;
        this.token = dwToken;
        this.reserve = new byte[12];
    }

    /**
     * Worked example: with service type 3 and a 4-byte token, the packet is 8 bytes of session id,
     * 4 token bytes, 1 encrypt byte and 12 reserve bytes, 25 bytes in total.
     */
    public byte[] encodeFor(short serviceType) {
        if (serviceType == 3) {
            return buildPacket();
        } else {
            return token;
        }
    }

    private byte[] buildPacket() {
        if (reserve == null) {
            reserve = new byte[12];
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        byte[] bytes = null;
        try {
            // The session id goes through CommonUtils.longToBytes, so its byte order is set by
            // that helper and not by DataOutputStream.writeLong.
            dataOutputStream.write(CommonUtils.longToBytes(sessionId));
            dataOutputStream.write(token);
            dataOutputStream.write(encrypt);
            dataOutputStream.write(reserve);
            dataOutputStream.flush();
            bytes = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            LogUtil.e("RQSTImageAuth","",e);
        } finally {
            try {
                dataOutputStream.close();
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns null when a write throws, because bytes is only assigned after every write has
        // succeeded.
        return bytes;
    }

    @Override
    public String toString() {
        return "RQSTImageAuth{" +
                "sessionId=" + sessionId +
                ", token=" + Arrays.toString(token) +
                ", encrypt=" + Arrays.toString(encrypt) +
                ", reverse=" + Arrays.toString(reserve) +
                '}';
    }
}
