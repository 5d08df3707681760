/*
 * Decodes image-info replies from byte arrays in three wire layouts into one mutable holder. It
 * can also expand index ranges carried in rawData into a flat array of page indexes. Each parser
 * creates a fresh response, reads its fields in a fixed order and turns the 16-byte digest into
 * uppercase hex. On an IOException it logs and returns the partly filled object rather than
 * throwing. parseRanges is a later instance step: it takes errorCode as its pair count and rawData
 * as its source, so both must already be set.
 */
package com.baidu.hi.image;

import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ImageInfoResponse {
    public String md5;
    short errorCode;
    public int result;
    public int dataLen;
    public int pos;
    short[] pageIndexes;
    public short status;
    public int time;
    public int extraInt;
    private short statusCode;
    public byte[] reserve;
    public long sessionId;

    /**
     * The rawData, token, padding and extraBytes buffers are each one byte long. Because
     * read(byte[]) fills at most the array's length, each of them consumes a single byte of the
     * layout.
     */
    public byte[] rawData = new byte[1];
    private byte[] token = new byte[1];
    private short checksum = 0;
    private final byte[] padding = {0};
    public final byte[] extraBytes = new byte[1];

    /**
     * Evaluates to 32767 - (-32768) + 1 = 65536, the number of distinct short values. It caps the
     * page list so it cannot grow past what a short can index.
     */
    private static final int MAX_PAGE_COUNT = Short.MAX_VALUE - Short.MIN_VALUE + 1;

    public static ImageInfoResponse parseLegacy(byte[] data) {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
        ImageInfoResponse response = new ImageInfoResponse();
        response.reserve = new byte[8];
        try {
            byte[] bytes = new byte[16];
            // read(byte[]) may return fewer than 16 bytes near the end of the data without raising
            // an error. Its return value is not checked, so any unread positions stay zero.
            dataInputStream.read(bytes);
            response.md5 = bytesToHex(bytes);
            response.result = CommonUtils.readInt(dataInputStream);
            response.pos = CommonUtils.readInt(dataInputStream);
            response.dataLen = CommonUtils.readInt(dataInputStream);
            // After the three ints come one token byte, a 2-byte checksum, one padding byte, eight
            // reserve bytes and finally one rawData byte.
            dataInputStream.read(response.token);
            response.checksum = CommonUtils.readShort(dataInputStream);
            dataInputStream.read(response.padding);
            dataInputStream.read(response.reserve);
            dataInputStream.read(response.rawData);
        } catch (IOException e) {
            LogUtil.e("RESPImageInfo","",e);
        } finally {
            IoUtils.closeQuietly(dataInputStream);
        }
        return response;
    }

    /**
     * Layout: 8-byte session id, 4-byte time, 16-byte digest, 1-byte result, 2-byte status, then
     * pos, dataLen and extraInt as ints. These are followed by one extra byte, one token byte, a
     * 2-byte checksum, one padding byte and 12 reserve bytes, 60 bytes in total.
     */
    public static ImageInfoResponse parseWithTime(byte[] data) {
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
        ImageInfoResponse response = new ImageInfoResponse();
        response.reserve = new byte[12];
        try {
            response.sessionId = CommonUtils.readLong(inputStream);
            response.time = CommonUtils.readInt(inputStream);
            byte[] bytes = new byte[16];
            inputStream.read(bytes);
            response.md5 = bytesToHex(bytes);
            // readByte is signed, so result falls in -128..127 and a wire byte 0xFF becomes -1.
            // Unlike read(byte[]), readByte throws EOFException at the end of input, so a short
            // buffer ends parsing here with a logged error.
            response.result = inputStream.readByte();
            response.status = CommonUtils.readShort(inputStream);
            response.pos = CommonUtils.readInt(inputStream);
            response.dataLen = CommonUtils.readInt(inputStream);
            response.extraInt = CommonUtils.readInt(inputStream);
            inputStream.read(response.extraBytes);
            inputStream.read(response.token);
            response.checksum = CommonUtils.readShort(inputStream);
            inputStream.read(response.padding);
            inputStream.read(response.reserve);
        } catch (IOException e) {
            LogUtil.e("RESPImageInfo","",e);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return response;
    }

    /**
     * Shares the header with parseWithTime up to the result byte. After it come 2-byte statusCode
     * and errorCode, then one token byte, a 2-byte checksum, one padding byte and 12 reserve
     * bytes: 8+4+16+1+2+2+1+2+1+12 = 49 bytes.
     */
    public static ImageInfoResponse parseWithError(byte[] data) {
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
        ImageInfoResponse response = new ImageInfoResponse();
        response.reserve = new byte[12];
        try {
            response.sessionId = CommonUtils.readLong(inputStream);
            response.time = CommonUtils.readInt(inputStream);
            byte[] bytes = new byte[16];
            inputStream.read(bytes);
            response.md5 = bytesToHex(bytes);
            response.result = inputStream.readByte();
            response.statusCode = CommonUtils.readShort(inputStream);
            response.errorCode = CommonUtils.readShort(inputStream);
            inputStream.read(response.token);
            response.checksum = CommonUtils.readShort(inputStream);
            inputStream.read(response.padding);
            inputStream.read(response.reserve);
        } catch (IOException e) {
            LogUtil.e("RESPImageInfo","",e);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return response;
    }

    /**
     * Each byte is masked with 0xFF so negative values map into 00..FF, and single-digit results
     * get a leading zero. For example, 0x0A gives "0A" and -1 gives "FF", so 16 bytes yield 32
     * characters.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte aByte : bytes) {
            String hexString = Integer.toHexString(aByte & 0xFF);
            if (hexString.length() == 1) {
                hexString = '0' + hexString;
            }
            builder.append(hexString.toUpperCase(Locale.US));
        }
        return builder.toString();
    }

    /**
     * Reads errorCode * 2 ints as (start, end) pairs. A zero or negative errorCode reads nothing
     * and leaves pageIndexes as an empty array.
     */
    void parseRanges() {
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(rawData));
        int[] ints = new int[errorCode > 0 ? errorCode * 2 : 0];
        try {
            for (int i = 0; i < ints.length; i++) {
                ints[i] = CommonUtils.readInt(inputStream);
            }
            List<Integer> intList = new ArrayList<Integer>();
            // The cap is checked in both loops, so expansion stops at exactly 65536 entries.
            // Overlapping ranges repeat their indexes, and the duplicates are kept.
            for (int i = 0; i < ints.length && intList.size() < MAX_PAGE_COUNT; i = i + 2) {
                // Each bound is clamped to short range. For example, the pair (-40000, 2) expands
                // to -32768..2. A pair whose start is greater than its end adds nothing.
                int start = Math.max(ints[i], Short.MIN_VALUE);
                int end = Math.min(ints[i + 1], Short.MAX_VALUE);
                for (int index = start; index <= end && intList.size() < MAX_PAGE_COUNT; index++) {
                    intList.add(index);
                }
            }
            // If a readInt fails part way through, the catch skips this assignment and pageIndexes
            // keeps its earlier value, which is null on a fresh object.
            pageIndexes = new short[intList.size()];
            for (int j = 0; j < intList.size(); j++) {
                // The values were already clamped to short range, so this narrowing leaves them
                // unchanged.
                pageIndexes[j] = intList.get(j).shortValue();
            }
        } catch (IOException e) {
            LogUtil.e("RESPImageInfo","",e);
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public String toString() {
        return "RESPImageInfo [szImgMD5=" + md5 + ", nResult=" + result + ", nPos=" + pos + ", nLen=" + dataLen + ", errRC = " + errorCode + ", reserve=" + Arrays.toString(reserve) + ", " + "]";
    }
}
