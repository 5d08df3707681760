/*
 * Builds the request for a thumbnail of an image or short video, pairing a description of the
 * wanted thumbnail (webpHead) with one of the source file (srcHead). The constructors derive the
 * source type from the file extension, and the thumbnail size and quality from the image loader's
 * settings. encode then picks a layout by service type; for service 3 it puts session, MD5, size
 * and count fields ahead of the two heads.
 */
package com.baidu.hi.image;

import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * 获取缩略图的请求包
 */
class RequestThumbnailInfo {
    public final ImageInfo webpHead;
    private final ImageInfo srcHead;

    private long sessionId;
    private int sqid;
    private int size;
    private short count;

    private byte[] reserve;
    /**
     * Written as the payload length by getThumbBytes; the payload itself follows only when len is
     * non-zero and data is set.
     */
    private int len;
    private byte[] data;

    // for video frag
    private byte[] fragRange = new byte[1];

    /**
     * 获取缩略图初始化
     *
     * @param szImgMD5
     * @param extension
     */
    public RequestThumbnailInfo(String szImgMD5, String extension) {
        reserve = new byte[8];
        this.webpHead = new ImageInfo();
        // Width and height both take the loader's base size, so both dimensions carry the same
        // value.
        this.webpHead.imageWidth = ImageLoader2.getInstance().getBaseSize();
        this.webpHead.imageHeight = ImageLoader2.getInstance().getBaseSize();
        this.webpHead.imageQuality = ImageLoader2.getInstance().getJpegQuality();

        this.srcHead = new ImageInfo(szImgMD5);
        int imageType;
        int thumbType;
        if (StringUtil.isNotBlank(extension)) {
            // Locale.ROOT keeps the match independent of the device locale; under a Turkish
            // default, "GIF".toLowerCase() would give a dotless i and miss the "gif" case.
            switch (extension.toLowerCase(Locale.ROOT)) {
                case "jpg":
                    imageType = ImageFormatType.IMAGE_FORMAT_JPG.getValue();
                    thumbType = ImageFormatType.IMAGE_FORMAT_WEBPY.getValue();
                    break;
                case "png":
                    imageType = ImageFormatType.IMAGE_FORMAT_PNG.getValue();
                    thumbType = ImageFormatType.IMAGE_FORMAT_WEBPY.getValue();
                    break;
                case "gif":
                    imageType = ImageFormatType.IMAGE_FORMAT_GIF.getValue();
                    thumbType = ImageFormatType.IMAGE_FORMAT_WEBPY.getValue();
                    break;
                // Any other extension, such as "jpeg" or "webp", marks the source as unknown; the
                // thumbnail type is the same in every branch.
                default:
                    imageType = ImageFormatType.IMAGE_FORMAT_UNKNOWN.getValue();
                    thumbType = ImageFormatType.IMAGE_FORMAT_WEBPY.getValue();
            }
            this.srcHead.imageType = imageType;
            this.webpHead.imageType = thumbType;
        } else {
            // 未知的文件后缀名,也许需要从从源采集图片信息
            this.srcHead.imageType = ImageFormatType.IMAGE_FORMAT_UNKNOWN.getValue();
            this.webpHead.imageType = ImageFormatType.IMAGE_FORMAT_WEBPY.getValue();
        }
    }

    /**
     * 获取短视频缩略图初始化
     */
    public RequestThumbnailInfo(long sessionId, String szImgMD5, String extension, int sqid, int size, short count, byte[] fragRange) {
        // Reuses the image constructor for both heads, then swaps the 8-byte reserve for a 12-byte
        // one.
        this(szImgMD5, extension);
        this.sessionId = sessionId;
        this.sqid = sqid;
        this.size = size;
        this.count = count;
        reserve = new byte[12];
        this.fragRange = fragRange;
    }

    public byte[] encode(short serviceType) {
        // Example: serviceType 3 selects the session layout, with sessionId, sqid, MD5, size and
        // count ahead of the two heads; any other value gives the plain heads, reserve and length.
        return serviceType == 3 ? getThumbBytesWithSession() : getThumbBytes();
    }

    private byte[] getThumbBytes(){
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        // This local hides the field of the same name, which is why the payload below is reached
        // through this.data.
        byte[] data = null;
        try {
            dataOut.write(webpHead.getBytes());
            dataOut.write(srcHead.getBytes());
            dataOut.write(reserve);
            dataOut.write(CommonUtils.intToBytes(len));
            if (len != 0 && this.data != null) {
                dataOut.write(this.data);
            }
            dataOut.flush();
            data = byteOut.toByteArray();
        } catch (IOException e) {
            LogUtil.e("RQSTThumbnailInfo", "", e);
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

    private byte[] getThumbBytesWithSession(){
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        byte[] data = null;
        try {
            dataOut.write(CommonUtils.longToBytes(sessionId));
            dataOut.write(CommonUtils.intToBytes(sqid));
            // The MD5 is read back from srcHead, which the constructor built from szImgMD5.
            dataOut.write(ImageInfo.md5ToBytes(srcHead.md5));
            dataOut.write(CommonUtils.intToBytes(size));
            dataOut.write(CommonUtils.shortToBytes(count));
            dataOut.write(webpHead.getBytes());
            dataOut.write(srcHead.getBytes());
            dataOut.write(reserve);
            dataOut.write(fragRange);
            dataOut.flush();
            data = byteOut.toByteArray();
        } catch (IOException e) {
            LogUtil.e("RQSTThumbnailInfo", "", e);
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

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("sessionId=").append(sessionId).append(", ");
        builder.append("sqid=").append(sqid).append(", ");
        builder.append("size=").append(size).append(", ");
        builder.append("count=").append(count).append(" ");
        builder.append(webpHead).append(" ");
        builder.append(srcHead).append(", ");
        builder.append("reverse=").append(Arrays.toString(reserve)).append(", ");
        builder.append("fragRange").append(Arrays.toString(fragRange)).append(" ]");
        return builder.toString();
    }
}
