/*
 * Holds an image's metadata and optional content, and converts it to and from a fixed binary
 * layout. getBytes writes the type as a single byte, then width, height and quality, the MD5 as 16
 * raw bytes, the size, 8 reserved bytes and then the content. read consumes the same fields in the
 * same order but stops before the content. The MD5 travels as raw bytes on the wire and is held as
 * an uppercase hex string in md5.
 */
package com.baidu.hi.image;

import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * 图片信息。
 */
public class ImageInfo {
    /**
     * 图片类型
     */
    public int imageType = ImageFormatType.IMAGE_FORMAT_UNKNOWN.getValue();
    /**
     * 图片宽
     */
    public int imageWidth = 0;
    /**
     * 图片高
     */
    public int imageHeight = 0;
    /**
     * 图片质量
     */
    public int imageQuality = 0;
    /**
     * 图片MD5值
     */
    public String md5 = null;
    /**
     * 图片大小
     */
    public int imageSize = 0;
    /**
     * 图片内容
     */
    public byte[] data = null;
    /**
     * Written unchanged by getBytes and overwritten by read, so values read into an instance are
     * written back out by it.
     */
    private final byte[] reserved = new byte[8];
    private int type = 1;

    public ImageInfo() {
    }

    public ImageInfo(String md5) {
        this.md5 = md5;
    }

    /**
     * 序列化为字节数组，出错时返回null。
     */
    public byte[] getBytes() {
        byte[] bf = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.write(CommonUtils.intToByte(imageType));
            dos.write(CommonUtils.intToBytes(imageWidth));
            dos.write(CommonUtils.intToBytes(imageHeight));
            dos.write(CommonUtils.intToBytes(imageQuality));
            dos.write(md5ToBytes(md5));
            dos.write(CommonUtils.intToBytes(imageSize));
            dos.write(reserved);
            // Content is appended only when imageSize is non-zero and data is set; otherwise the
            // output ends after the reserved bytes.
            if (imageSize != 0 && data != null) {
                dos.write(data);
            }
            dos.flush();
            bf = baos.toByteArray();
        } catch (IOException e) {
            LogUtil.e("ImageInfo", "", e);
        } finally {
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bf;
    }

    /**
     * 从输入流读取图片信息（不含图片内容）。
     */
    public static ImageInfo read(DataInputStream dataInputStream) {
        ImageInfo imageInfo = new ImageInfo();
        try {
            // readByte sign-extends, so a type byte above 127 becomes negative here. On an
            // IOException the fields read so far are kept, and the partly filled object is still
            // returned.
            imageInfo.imageType = dataInputStream.readByte();
            imageInfo.imageWidth = CommonUtils.readInt(dataInputStream);
            imageInfo.imageHeight = CommonUtils.readInt(dataInputStream);
            imageInfo.imageQuality = CommonUtils.readInt(dataInputStream);
            byte[] md5Byte = new byte[16];
            dataInputStream.read(md5Byte);
            // The 16 raw bytes become 32 uppercase hex characters, the form md5ToBytes accepts
            // back.
            imageInfo.md5 = bytesToHex(md5Byte);
            imageInfo.imageSize = CommonUtils.readInt(dataInputStream);
            dataInputStream.read(imageInfo.reserved);
        } catch (IOException e) {
            LogUtil.e("ImageInfo", "", e);
        }
        return imageInfo;
    }

    /**
     * bytes to hex string;
     */
    private static String bytesToHex(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (byte aBuf : buf) {
            // Masking with 0xFF gives 0 to 255, and single digits are padded, so each byte yields
            // exactly two characters; for example, 10 gives "0A" and -1 gives "FF".
            String st = Integer.toHexString(aBuf & 0xFF);
            if (st.length() == 1)
                st = "0" + st;
            sb.append(st.toUpperCase(Locale.getDefault()));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "ImageInfo [img_type=" + imageType + " + img_width=" + imageWidth + " img_height=" + imageHeight
                + " img_quality=" + imageQuality + " szImgMD5=" + md5 + " imgSize=" + imageSize
                + Arrays.toString(reserved) + "]";
    }

    /**
     * 将32位十六进制MD5字符串转换为16字节数组，空白时返回全0。
     */
    public static byte[] md5ToBytes(String md5) {
        byte[] r = new byte[16];
        if (StringUtil.isNotBlank(md5)) {
            byte[] bytes16 = md5.getBytes();
            // Only the first 32 characters are read, two per output byte; for example, a string
            // starting "0A" puts 0x0A in r[0].
            for (int i = 0; i < 16; i++) {
                r[i] = hexPairToByte(bytes16[i * 2], bytes16[i * 2 + 1]);
            }
        }
        return r;
    }

    /**
     * 将两个十六进制字符合并为一个字节。
     */
    private static byte hexPairToByte(byte high, byte low) {
        byte result;
        // Byte.decode parses each character as a hex digit from 0 to 15; for 'F' and 'F' this
        // gives 15 << 4 | 15 = 255, which the cast stores as -1, the byte 0xFF.
        Byte h = Byte.decode("0x" + new String(new byte[]{high}));
        Byte l = Byte.decode("0x" + new String(new byte[]{low}));
        result = (byte) (h << 4 | l);
        return result;
    }
}
