/*
 * Encodes image and short-video transfer requests into byte arrays in several layouts. The
 * constructors fill different subsets of fields, and each encoder expects its own subset.
 * getSessionBytes needs only sessionId, sqid and sessionSeq. getBytes, getHeadBytes and
 * getFragBytes also need szImgMD5 as a hex string of at least 32 characters and a reserve array,
 * and only the serviceType constructors create that array. Each MD5 goes out as 16 raw bytes
 * through hexToBytes, and getHeadBytes writes the same sequence as getBytes without the trailing
 * extra byte.
 */
package com.baidu.hi.image;

import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class RequestImageInfo {
    public String szImgMD5; // sMd5
    public byte[] extra;

    long sessionId;
    private int sqid;
    private int sessionSeq;
    /**
     * Byte count of the chunk that starts at nPos; both values are written by getBytes,
     * getHeadBytes and image fragments.
     */
    public int nLen = 0;
    private int nPos = 0;
    /**
     * Final fixes only the reference; callers can still change the single byte, and it is written
     * as it stands.
     */
    public final byte[] isOfficial = new byte[]{0x00};
    private final short gifPixel = 0;
    public final byte[] isOriginal = new byte[]{0x00};
    /**
     * Its length depends on serviceType: 12 bytes for service 3 and 8 otherwise; it stays null
     * after the session-only constructor.
     */
    private byte[] reserve;

    // for image frag
    private final byte[] fragFlag = new byte[]{0x01};
    private final byte[] fragFlag2 = new byte[]{0x00};
    short seqN;
    /**
     * Set to 1 by the fragment constructor when its fragment is the last one; each instance gets
     * its own array, so the flag does not carry across requests.
     */
    public final byte[] end = new byte[]{0x00};

    // for video
    private int size;
    private short count;
    private byte[] fragRange;

    /**
     * 初始化sessionId
     *
     * @param sessionId sessionId
     * @param sqid      请求id
     */
    public RequestImageInfo(long sessionId, int sqid, int sessionSeq) {
        this.sessionId = sessionId;
        this.sqid = sqid;
        this.sessionSeq = sessionSeq;
        extra = new byte[1];
    }

    public RequestImageInfo(short serviceType) {
        extra = new byte[1];
        // Example: serviceType 3 gives a 12-byte reserve, so getBytes output is four bytes longer
        // than for serviceType 2 with the same other fields.
        if (serviceType == 3) {
            reserve = new byte[12];
        } else {
            reserve = new byte[8];
            extra[0] = 0;
        }
    }

    public RequestImageInfo(short serviceType, String szImgMD5) {
        this(serviceType);
        this.szImgMD5 = szImgMD5;
    }

    /**
     * Image-fragment constructor; sessionSeq and size stay 0, so toString uses the image layout.
     */
    public RequestImageInfo(short serviceType, long sessionId, String szImgMD5, int sqid, short seqN, int nPos, int nLen, boolean end) {
        this(serviceType, szImgMD5);
        this.sessionId = sessionId;
        this.sqid = sqid;
        this.seqN = seqN;
        this.nPos = nPos;
        this.nLen = nLen;
        if (end) {
            this.end[0] = 0x01;
        }
    }

    /**
     * Short-video constructor; fragRange must be non-null before getFragBytes(true). sessionId is
     * not set here, so it stays 0 unless assigned through the package-level field. A non-zero size
     * switches toString to the video layout.
     */
    public RequestImageInfo(short serviceType, String szImgMD5, int sqid, int size, short count, byte[] fragRange) {
        this(serviceType, szImgMD5);
        this.sqid = sqid;
        this.size = size;
        this.count = count;
        this.fragRange = fragRange;
    }

    public byte[] getBytes() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        byte[] data = null;
        try {
            dataOut.write(hexToBytes(szImgMD5));
            dataOut.write(CommonUtils.intToBytes(nPos));
            dataOut.write(CommonUtils.intToBytes(nLen));
            dataOut.write(isOfficial);
            dataOut.write(CommonUtils.shortToBytes(gifPixel));
            dataOut.write(isOriginal);
            dataOut.write(reserve);
            dataOut.write(extra);
            dataOut.flush();
            data = byteOut.toByteArray();
        } catch (IOException e) {
            LogUtil.e("RQSTImageInfo", "", e);
        } finally {
            try {
                dataOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                byteOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * isVideo picks the layout. Video writes sqid before the MD5, then size and count. Image
     * writes the MD5 before sqid, then seqN, two flag bytes, nPos, nLen and the end flag.
     */
    byte[] getFragBytes(boolean isVideo) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        byte[] data = null;
        try {
            dataOut.write(CommonUtils.longToBytes(sessionId));
            if (isVideo) {
                dataOut.write(CommonUtils.intToBytes(sqid));
                dataOut.write(hexToBytes(szImgMD5));
                dataOut.write(CommonUtils.intToBytes(size));
                dataOut.write(CommonUtils.shortToBytes(count));
            } else {
                dataOut.write(hexToBytes(szImgMD5));
                dataOut.write(CommonUtils.intToBytes(sqid));
                dataOut.write(CommonUtils.shortToBytes(seqN));
                dataOut.write(fragFlag);
                dataOut.write(fragFlag2);
                dataOut.write(CommonUtils.intToBytes(nPos));
                dataOut.write(CommonUtils.intToBytes(nLen));
                dataOut.write(end);
            }

            dataOut.write(isOfficial);
            dataOut.write(CommonUtils.shortToBytes(gifPixel));
            dataOut.write(isOriginal);
            dataOut.write(reserve);
            // Both branches share the tail written just above and differ only in the last field,
            // so isVideo must match the constructor that filled this object.
            if (isVideo) {
                dataOut.write(fragRange);
            } else {
                dataOut.write(extra);
            }
            dataOut.flush();
            data = byteOut.toByteArray();
        } catch (IOException e) {
            LogUtil.e("RQSTImageInfo", "", e);
        } finally {
            try {
                dataOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                byteOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    byte[] getHeadBytes() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        byte[] data = null;
        try {
            dataOut.write(hexToBytes(szImgMD5));
            dataOut.write(CommonUtils.intToBytes(nPos));
            dataOut.write(CommonUtils.intToBytes(nLen));
            dataOut.write(isOfficial);
            dataOut.write(CommonUtils.shortToBytes(gifPixel));
            dataOut.write(isOriginal);
            dataOut.write(reserve);
            dataOut.flush();
            data = byteOut.toByteArray();
        } catch (IOException e) {
            LogUtil.e("RQSTImageInfo", "", e);
        } finally {
            try {
                dataOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                byteOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    public byte[] getSessionBytes() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        byte[] data = null;
        try {
            dataOut.write(CommonUtils.longToBytes(sessionId));
            dataOut.write(CommonUtils.intToBytes(sqid));
            dataOut.write(CommonUtils.intToBytes(sessionSeq));
            dataOut.flush();
            data = byteOut.toByteArray();
        } catch (IOException e) {
            LogUtil.e("RQSTImageInfo", "", e);
        } finally {
            try {
                // One try covers both closes, so an exception from the first skips the second.
                dataOut.close();
                byteOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // size is zero unless the short-video constructor set it, so it selects which set of
        // fields to print.
        if (size == 0) {
            builder.append("RQSTImageInfo [");
            builder.append("szImgMD5=").append(szImgMD5).append(", ");
            builder.append("sessionId=").append(sessionId).append(", ");
            builder.append("sqid=").append(sqid).append(", ");
            builder.append("seqN=").append(seqN).append(", ");
            builder.append("nPos=").append(nPos).append(", ");
            builder.append("nLen=").append(nLen).append(", ");
            builder.append("isOfficial=").append(Arrays.toString(isOfficial)).append(", ");
            builder.append("gifPixel=").append(gifPixel).append(", ");
            builder.append("isOriginal=").append(Arrays.toString(isOriginal)).append(", ");
            builder.append("end = ").append(Arrays.toString(end)).append(", ");
            builder.append("reserve=").append(Arrays.toString(reserve)).append("]");
        } else {
            builder.append("RQSTImageInfo [");
            builder.append("sessionId =").append(sessionId).append(", ");
            builder.append("sqid =").append(sqid).append(", ");
            builder.append("szImgMD5=").append(szImgMD5).append(", ");
            builder.append("size=").append(size).append(", ");
            builder.append("count=").append(count).append(", ");
            builder.append("isOfficial=").append(Arrays.toString(isOfficial)).append(", ");
            builder.append("gifPixel=").append(gifPixel).append(", ");
            builder.append("isOriginal=").append(Arrays.toString(isOriginal)).append(", ");
            builder.append("reserve=").append(Arrays.toString(reserve)).append(", ");
            builder.append("fragRange=").append(Arrays.toString(fragRange)).append("]");
        }

        return builder.toString();
    }

    // Converts the 32-character hex MD5 string into 16 raw bytes
    private static byte[] hexToBytes(String szImgMD5) {
        byte[] data = new byte[16];
        byte[] chars = szImgMD5.getBytes();
        for (int i = 0; i < data.length; i++) {
            // Character 2i holds the high nibble and 2i+1 the low one, e.g. "1f" gives 0x1F.
            byte hi = chars[2 * i];
            byte lo = chars[2 * i + 1];
            data[i] = combineNibbles(hi, lo);
        }

        return data;
    }

    private static byte combineNibbles(byte hi, byte lo) {
        // Byte.decode reads each character as a hex digit, upper or lower case, and throws
        // NumberFormatException for anything else; for example 'f','f' gives (15<<4)|15 = 255,
        // which the cast turns into -1, that is 0xFF.
        return (byte) ((Byte.decode("0x" + new String(new byte[]{hi})) << 4) | Byte.decode("0x" + new String(new byte[]{lo})));
    }
}
