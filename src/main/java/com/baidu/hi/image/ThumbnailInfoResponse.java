/*
 * Decodes thumbnail-info replies in two wire layouts into one holder with two ImageInfo records, a
 * result code and reserved bytes. Both parsers read fields in a fixed order from a
 * DataInputStream. On an IOException they log and return the partly filled object instead of
 * throwing.
 */
package com.baidu.hi.image;

import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class ThumbnailInfoResponse {
    ImageInfo thumbPrimary;
    ImageInfo thumbSecondary;
    public int ret;
    /**
     * The 8-byte default matches parseBasic's layout. parseFull replaces it with a 12-byte array
     * before reading.
     */
    private byte[] reserve = new byte[8];
    public int len;

    String md5;
    short status;
    int time;
    int extraInt;
    final byte[] extraBytes = new byte[1];

    long sessionId;
    int pos;
    int dataLen;

    /**
     * Layout: a 4-byte ret, the secondary ImageInfo record, the primary record, 8 reserve bytes
     * and a 4-byte len.
     */
    public static ThumbnailInfoResponse parseBasic(byte[] data) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        ThumbnailInfoResponse response = new ThumbnailInfoResponse();
        try {
            response.ret = CommonUtils.readInt(dataInputStream);
            // The secondary record comes first on the wire. Swapping these two reads would swap
            // which thumbnail each field holds.
            response.thumbSecondary = ImageInfo.read(dataInputStream);
            response.thumbPrimary = ImageInfo.read(dataInputStream);
            dataInputStream.read(response.reserve);
            response.len = CommonUtils.readInt(dataInputStream);
        } catch (IOException e) {
            LogUtil.e("RESPThumbnailInfo","",e);
        } finally {
            try {
                dataInputStream.close();
                byteArrayInputStream.close();
            } catch (IOException e) {
                LogUtil.e("RESPThumbnailInfo","",e);
            }
        }
        return response;
    }

    /**
     * Reads the same header as ImageInfoResponse.parseWithTime, up to and including the one extra
     * byte. It then reads the secondary and primary records and 12 reserve bytes, with no token or
     * checksum.
     */
    public static ThumbnailInfoResponse parseFull(byte[] data) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        ThumbnailInfoResponse response = new ThumbnailInfoResponse();
        response.reserve = new byte[12];
        try {
            response.sessionId = CommonUtils.readLong(dataInputStream);
            response.time = CommonUtils.readInt(dataInputStream);
            byte[] bytes = new byte[16];
            dataInputStream.read(bytes);
            response.md5 = bytesToHex(bytes);
            // readByte is signed, so ret here is in -128..127, unlike the 4-byte ret read by
            // parseBasic.
            response.ret = dataInputStream.readByte();
            response.status = CommonUtils.readShort(dataInputStream);
            response.pos = CommonUtils.readInt(dataInputStream);
            response.dataLen = CommonUtils.readInt(dataInputStream);
            response.extraInt = CommonUtils.readInt(dataInputStream);
            dataInputStream.read(response.extraBytes);
            response.thumbSecondary = ImageInfo.read(dataInputStream);
            response.thumbPrimary = ImageInfo.read(dataInputStream);
            dataInputStream.read(response.reserve);
        } catch (IOException e) {
            LogUtil.e("RESPThumbnailInfo","",e);
        } finally {
            try {
                dataInputStream.close();
                byteArrayInputStream.close();
            } catch (IOException e) {
                LogUtil.e("RESPThumbnailInfo","",e);
            }
        }
        return response;
    }

    /**
     * Masks each byte with 0xFF and left-pads single digits, so 0x05 gives "05" and a 16-byte
     * digest yields 32 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte aByte : bytes) {
            String hexString = Integer.toHexString(aByte & 0xFF);
            if (hexString.length() == 1) {
                hexString = '0' + hexString;
            }
            builder.append(hexString.toUpperCase(Locale.getDefault()));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "RESPThumbnailInfo [ret=" + ret + ", reserve=" + Arrays.toString(reserve) + ", len = " + len +"]";
    }
}
