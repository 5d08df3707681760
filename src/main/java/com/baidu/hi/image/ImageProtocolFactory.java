/*
 * Turns image-server reply bodies read from a MINA IoBuffer into ImagePacket objects and, for
 * download replies, writes the image bytes to disk. decode picks the path from the header version.
 * Version 3 goes to decodeSegment, which rebuilds fragmented downloads into one file and verifies
 * it; any other version goes to decodeWhole, which reads each body in one piece. Both branch on
 * the header's service type and take body lengths from the already-filled response info objects.
 * Download cases find their ImageTask through the SessionImageState stored under the session's
 * "image" attribute, and fragment progress is kept in that task between calls. Service types not
 * listed return null.
 */
package com.baidu.hi.image;

import android.graphics.Bitmap;

import com.baidu.hi.common.Constant;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;

import java.io.File;
import java.nio.BufferUnderflowException;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

/**
 * Stateless singleton: apart from the shared instance it holds no fields, so one object serves
 * every session.
 */
public class ImageProtocolFactory {
    private static final String TAG = "ImageProtocolFactory";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile ImageProtocolFactory instance;

    private ImageProtocolFactory() {
    }

    /**
     * @return ImageProtocolFactory 实例
     */
    public static ImageProtocolFactory getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (instance == null) {
            synchronized (ImageProtocolFactory.class) {
                if (instance == null) {
                    instance = new ImageProtocolFactory();
                }
            }
        }
        return instance;

    }

    /**
     * 解码数据包
     *
     * @param requestHeader 响应包头
     * @param respImageInfo 响应主体
     * @return 响应图片
     */
    public ImagePacket decode(IoSession session, RequestHeader requestHeader, ImageInfoResponse respImageInfo,
                              ThumbnailInfoResponse respThumbInfo, IoBuffer in) {
        // Only version 3 uses the fragmented layout; every other version value is decoded as a
        // whole-body reply.
        return requestHeader.version == 3 ?
                decodeSegment(session, requestHeader, respImageInfo, respThumbInfo, in)
                : decodeWhole(session, requestHeader, respImageInfo, respThumbInfo, in);
    }

    /**
     * Reads only the payload from in, such as the auth code or the raw image bytes, using lengths
     * already parsed into respImageInfo or respThumbInfo; the buffer is advanced by exactly that
     * much.
     */
    private ImagePacket decodeWhole(IoSession session, RequestHeader requestHeader,
                                ImageInfoResponse respImageInfo, ThumbnailInfoResponse respThumbInfo, IoBuffer in) {
        ImagePacket imagePacket = null;
        switch (requestHeader.serviceType) {
            case -32766:
            case -32765:
            case -32764:
                // 认证回包:4字节的认证码
                imagePacket = new ImagePacket(requestHeader, new ImageAuthResponse(CommonUtils.readInt(readBytes(in, 4))));
                break;
            case -32736:
            case -32735:
            case -32734:
                // 上传回包:本身没有消息体，只有返回码
                imagePacket = new ImagePacket(requestHeader, respImageInfo, null);
                break;
            case -32733:
            case -32732:
            case -32731: {
                // Precondition: the session must already hold a SessionImageState under "image",
                // or this cast leaves null and the next line fails.
                SessionImageState uploadState = (SessionImageState) session.getAttribute("image");
                uploadState.endTime = System.currentTimeMillis(); // 结束时间
                LogUtil.I(TAG, "change thread num :: finshTransferTime:" + uploadState.endTime);
                // 上传回包:本身没有消息体，只有返回码
                imagePacket = new ImagePacket(requestHeader, respImageInfo, null);
                break;
            }
            case -32730:
            case -32729:
            case -32728:
                SessionImageState imageState = (SessionImageState) session.getAttribute("image");
                ImageTask imageTask = imageState.imageTask;
                imageState.endTime = System.currentTimeMillis(); // 结束时间
                LogUtil.I(TAG, "change thread num :: finshTransferTime:" + imageState.endTime);
                imagePacket = new ImagePacket(requestHeader, respImageInfo, null);
                LogUtil.i(TAG, "下载成功， 写入文件 图片[" + respImageInfo.md5 + "]大小为 " + respImageInfo.dataLen);
                // A dataLen of zero or less writes no file, but the packet is still returned so
                // the caller sees the return code.
                if (respImageInfo.dataLen > 0) {
                    byte[] imageBytes = readBytes(in, respImageInfo.dataLen);
                    // The on-disk name is md5 plus extension, e.g. md5 "ab12" and imageType "jpg"
                    // give "ab12.jpg", placed in the directory chosen by task type.
                    String imagePath = imageTask.md5 + "." + imageTask.imageType;
                    // Type 1 saves the original and builds its scaled cache copy, type 2 goes to
                    // the secondary directory, types 3 and 5 go to thumbnails, and anything else
                    // goes to temp.
                    switch (imageTask.type) {
                        case 1:
                            saveOriginal(imagePath, imageBytes);
                            cacheScaledBitmap(imagePath); // 生成缓存
                            break;
                        case 2:
                            saveSecondary(imagePath, imageBytes);
                            break;
                        case 3:
                        case 5:
                            saveThumb(imagePath, imageBytes);
                            break;
                        default:
                            saveTemp(imagePath, imageBytes);
                            break;
                    }
                }
                break;
            case -32721:
                imageState = (SessionImageState) session.getAttribute("image");
                imageTask = imageState.imageTask;
                imagePacket = new ImagePacket(requestHeader, respThumbInfo, null);
                LogUtil.i(TAG, "下载成功， 写入文件 图片[" + respThumbInfo.thumbPrimary.md5 + "]大小为 " + respThumbInfo.thumbSecondary.imageSize);
                if (respThumbInfo.len > 0) {
                    String fileName = imageTask.md5 + "." + imageTask.imageType;
                    // ret 1 reads thumbPrimary.imageSize bytes and ret 0 reads
                    // thumbSecondary.imageSize bytes; any other ret reads nothing. Only type 0
                    // tasks keep the bytes: ret 1 writes them to both the original and cache
                    // directories, ret 0 only to the cache. Other task types still consume the
                    // bytes but discard them.
                    if (respThumbInfo.ret == 1) {
                        byte[] bytes1 = readBytes(in, respThumbInfo.thumbPrimary.imageSize);
                        if (imageTask.type == 0) {
                            saveOriginal(fileName, bytes1);
                            saveAvatar(fileName, bytes1);
                        }
                    } else if (respThumbInfo.ret == 0) {
                        byte[] bytes1 = readBytes(in, respThumbInfo.thumbSecondary.imageSize);
                        if (imageTask.type == 0) {
                            saveAvatar(fileName, bytes1);
                        }
                    }
                }
                break;
            case -32719:
                imageState = (SessionImageState) session.getAttribute("image");
                imageTask = imageState.imageTask;
                imagePacket = new ImagePacket(requestHeader, respThumbInfo, null);
                int size;
                // Falls back to the primary size when the secondary size is zero; e.g. secondary 0
                // and primary 2048 means 2048 bytes are read.
                if (respThumbInfo.thumbSecondary.imageSize == 0) {
                    size = respThumbInfo.thumbPrimary.imageSize;
                } else {
                    size = respThumbInfo.thumbSecondary.imageSize;
                }
                LogUtil.i(TAG, "下载成功， 写入文件 图片[" + respThumbInfo.thumbPrimary.md5 + "]大小为 " + size);
                if (respThumbInfo.len > 0) {
                    saveTemp(imageTask.md5 + "." + imageTask.imageType, readBytes(in, size));
                }
                break;
        }
        return imagePacket;
    }

    /**
     * Version 3 decoding. Download replies carry one fragment each, indexed by status, and several
     * calls together build one file.
     */
    private ImagePacket decodeSegment(IoSession session, RequestHeader requestHeader,
                                ImageInfoResponse respImageInfo, ThumbnailInfoResponse respThumbInfo, IoBuffer in) {
        ImagePacket imagePacket = null;
        byte[] bytes;
        switch (requestHeader.serviceType) {
            case -32766:
            case -32765:
            case -32764:
                // 8字节的session id，4字节的认证码，1字节的响应，1字节的最大分片，12字节的预留字段
                long sessionId = CommonUtils.readLong(readBytes(in, 8));
                int authCode = CommonUtils.readInt(readBytes(in, 4));
                in.skip(1);
                byte maxSeg = in.get();
                in.skip(12);
                imagePacket = new ImagePacket(requestHeader, new ImageAuthResponse(sessionId, authCode, maxSeg));
                LogUtil.d(TAG, "认证回包 :: " + imagePacket.toString());
                break;
            case -32736:
            case -32735:
            case -32734:
            case -32733:
            case -32732:
            case -32731:
                // Upload replies carry no payload here, and unlike the whole-body path no end time
                // is recorded.
                imagePacket = new ImagePacket(requestHeader, respImageInfo, null);
                break;
            case -32730:
            case -32729:
            case -32728:
                SessionImageState imageState = (SessionImageState) session.getAttribute("image");
                ImageTask imageTask = imageState.imageTask;
                imagePacket = new ImagePacket(requestHeader, respImageInfo, null);
                // result 0 is accepted even with no data, while result 1 needs data. Any other
                // result leaves the buffer untouched and returns the packet as is.
                if (respImageInfo.result == 0 || (respImageInfo.result == 1
                        && respImageInfo.dataLen > 0)) { // 分片下载, 错误直接丢弃

                    LogUtil.i(TAG, "分片[" + (int) respImageInfo.status + "]下载完成，开始位置为 " + respImageInfo.pos + ", 大小为 " + respImageInfo.dataLen);
                    String imagePath;
                    // Fragments build a file named by md5 alone; the extension is added only by
                    // the rename after verification.
                    switch (imageTask.type) {
                        case 1:
                            imagePath = Constant.ORIGINAL_IMAGE_PATH + imageTask.md5;
                            break;
                        case 2:
                            imagePath = Constant.SECONDARY_IMAGE_PATH + imageTask.md5;
                            break;
                        case 3:
                        case 5:
                            imagePath = Constant.THUMB_IMAGE_PATH + imageTask.md5;
                            break;
                        default:
                            imagePath = Constant.TEMP_IMAGE_PATH + imageTask.md5;
                            break;
                    }

                    if (respImageInfo.status == 0) { // 第一个分片，删除已有临时文件
                        FileUtil.deleteRecursively(new File(imagePath), false);
                    }
                    if (respImageInfo.result == 1) {
                        imageTask.fragSize = respImageInfo.dataLen;
                    }

                    // The fragment count is read once per task from the first 4 bytes of reserve
                    // and cut to a short. If it is zero or less the arrays stay null, every
                    // fragment is rejected below, and the next reply tries again.
                    if (imageTask.fragReceived == null) { // 第一次收到分片回包，初始化
                        // 分片总数看 reserve 字段
                        bytes = new byte[4];
                        System.arraycopy(respImageInfo.reserve, 0, bytes, 0, bytes.length);
                        imageTask.fragCount = (short) CommonUtils.readInt(bytes);
                        if (imageTask.fragCount > 0) {
                            imageTask.fragReceived = new boolean[imageTask.fragCount];
                            Arrays.fill(imageTask.fragReceived, false);
                            imageTask.fragData = new byte[imageTask.fragCount][];
                        }
                    }
                    // Read before the index check so that the buffer is advanced past a rejected
                    // fragment too.
                    byte[] fragBytes = readBytes(in, respImageInfo.dataLen);
                    if (imageTask.fragReceived == null || respImageInfo.status < 0
                            || respImageInfo.status >= imageTask.fragReceived.length) {
                        LogUtil.e(TAG, "分片序号无效[" + (int) respImageInfo.status + "]，分片总数为 " + imageTask.fragCount);
                        // The break leaves the switch, returning the packet without recording the
                        // fragment.
                        break;
                    }
                    // Out-of-order fragments are kept in memory by index until every fragment
                    // before them has arrived.
                    imageTask.fragReceived[respImageInfo.status] = true;
                    imageTask.fragData[respImageInfo.status] = fragBytes;

                    // 逆序的时候合并
                    for (short i = 0; i < imageTask.fragReceived.length; i++) {
                        if (imageTask.fragReceived[i] && imageTask.fragData[i] != null) {
                            FileUtil.appendBytesToFile(imagePath, imageTask.fragData[i]);
                            imageTask.fragData[i] = null;
                        } else {
                            if (! imageTask.fragReceived[i]) {// 先决条件不满足
                                break;
                            }
                        }
                    }

                    // check if all received
                    boolean flag = true;
                    // The download is complete only when every index is flagged, whatever order
                    // the fragments came in.
                    for (boolean fragment : imageTask.fragReceived) {
                        if (! fragment) {
                            flag = false;
                            break;
                        }
                    }
                    if (flag) { // 全部收到, 校验文件md5后重命名
                        imageState.endTime = System.currentTimeMillis(); // 结束时间
                        LogUtil.I(TAG, "change thread num :: finshTransferTime:" + imageState.endTime);

                        File tmpFile = new File(imagePath);
                        String tmpMd5 = FileUtil.getFileMd5(imagePath);
                        // Checks the whole file's MD5 against the reply's md5 and sets the
                        // packet's result to 644 on a match or -643 otherwise, overwriting the
                        // server's result.
                        if (tmpFile.exists() && tmpMd5 != null && tmpMd5.equals(respImageInfo.md5)) { // 文件增量正确
                            imagePacket.respImageInfo.result = 644;
                            String ext = imagePath + "." + imageTask.imageType;
                            // A failed rename is only logged; the result stays 644.
                            if (! tmpFile.renameTo(new File(ext))) {
                                LogUtil.e(TAG, "rename file failed " + tmpFile.getName() + " to " + ext);
                            }
                            // 生成原图缓存
                            if (imageTask.type == 1) {
                                // Only type 1 files sit in the original directory, which is where
                                // cacheScaledBitmap reads the renamed file from.
                                cacheScaledBitmap(imageTask.md5 + "." + imageTask.imageType);
                            }
                        } else { // 文件增量不正确
                            LogUtil.e(TAG, "(分片)下载失败：正确大小=" + respImageInfo.extraInt +
                                    "实际大小=" + FileUtil.getFileSize(tmpFile) +
                                    " ， 删除临时文件");
                            imagePacket.respImageInfo.result = -643;
                            // Clears progress but keeps the arrays, so the fragment count is not
                            // read again and the whole set must be received anew.
                            Arrays.fill(imageTask.fragReceived, false);
                            Arrays.fill(imageTask.fragData, null);
                            // 删除错误文件
                            FileUtil.deleteRecursively(tmpFile, false);
                        }
                    }
                }
                break;
            case -32721:
                imageState = (SessionImageState) session.getAttribute("image");
                imageTask = imageState.imageTask;
                imagePacket = new ImagePacket(requestHeader, respThumbInfo, null);
                // Thumbnail fragments are appended in arrival order with no reordering; completion
                // is flagged by extraBytes[0] and checked against the size in extraInt rather than
                // an MD5.
                if (respThumbInfo.ret == 0 && respThumbInfo.dataLen > 0) { // 缩略图分片, 错误直接丢弃
                    bytes = readBytes(in, respThumbInfo.dataLen);
                    LogUtil.i(TAG, "分片[" + (int) respThumbInfo.status + "]下载完成，开始位置为 " + respThumbInfo.pos + ", 大小为 " + respThumbInfo.dataLen);
                    String imagePath = Constant.CACHE_IMAGE_PATH + imageTask.md5;
                    // Only type 0 tasks write bytes. For other types the data is consumed and
                    // discarded, yet the completion check below still runs against this path.
                    if (imageTask.type == 0) { // 缓存文件
                        if (respThumbInfo.status == 0) { // 第一个分片，删除已有临时文件
                            FileUtil.deleteRecursively(new File(imagePath), false);
                        }
                        FileUtil.appendBytesToFile(imagePath, bytes);
                    }

                    if (respThumbInfo.extraBytes[0] == 1) { // 全部收到
                        File tmpFile = new File(imagePath);
                        if (tmpFile.exists() && FileUtil.getFileSize(tmpFile) == respThumbInfo.extraInt) { // 文件增量正确
                            LogUtil.i(TAG, "分片拼接成功[" + respThumbInfo.thumbPrimary.md5 + "] 图片总计 " + respThumbInfo.extraInt);
                            String ext = imagePath + "." + imageTask.imageType;
                            if (! tmpFile.renameTo(new File(ext))) {
                                LogUtil.e(TAG, "rename file failed " + tmpFile.getName() + " to " + ext);
                            }
                        } else { // 文件增量不正确
                            LogUtil.e(TAG, "分片拼接失败：正确大小=" + respThumbInfo.extraInt + "实际大小=" + FileUtil.getFileSize(tmpFile));
                            // Marks the thumbnail download failed and resets status to 0 on the
                            // same response object after deleting the partial file.
                            imagePacket.respThumbInfo.ret = -1;
                            respThumbInfo.status = 0;
                            // 删除错误文件
                            FileUtil.deleteRecursively(tmpFile, false);
                        }
                    }
                }
                break;
            case -32719:
                imageState = (SessionImageState) session.getAttribute("image");
                imageTask = imageState.imageTask;
                imagePacket = new ImagePacket(requestHeader, respThumbInfo, null);
                if (respThumbInfo.ret == 0 && respThumbInfo.dataLen > 0) { // 缩略图分片, 错误直接丢弃
                    bytes = readBytes(in, respThumbInfo.dataLen);
                    LogUtil.i(TAG, "分片[" + (int) respThumbInfo.status + "]下载完成，开始位置为 " + respThumbInfo.pos + ", 大小为 " + respThumbInfo.dataLen);
                    // Unlike -32721, every task type writes here, into the temp directory.
                    String imagePath = Constant.TEMP_IMAGE_PATH + imageTask.md5;
                    if (respThumbInfo.status == 0) { // 第一个分片，删除已有临时文件
                        FileUtil.deleteRecursively(new File(imagePath), false);
                    }
                    FileUtil.appendBytesToFile(imagePath, bytes);

                    if (respThumbInfo.extraBytes[0] == 1) { // 全部收到
                        File tmpFile = new File(imagePath);
                        if (tmpFile.exists() && FileUtil.getFileSize(tmpFile) == respThumbInfo.extraInt) { // 文件增量正确
                            LogUtil.i(TAG, "(分片)下载头像成功：图片[" + respThumbInfo.md5 + "]，图片总计 " + respThumbInfo.extraInt);
                            String ext = imagePath + "." + imageTask.imageType;
                            if (! tmpFile.renameTo(new File(ext))) {
                                LogUtil.e(TAG, "rename file failed " + tmpFile.getName() + " to " + ext);
                            }
                        } else { // 文件增量不正确
                            LogUtil.e(TAG, "(分片)下载头像失败：正确大小=" + respThumbInfo.extraInt + "实际大小=" + FileUtil.getFileSize(tmpFile));
                            // On a size mismatch the packet is marked failed and the task state
                            // reset to 0, then the partial file is removed.
                            imagePacket.respImageInfo.result = -1;
                            imageTask.state = 0;
                            // 删除错误文件
                            FileUtil.deleteRecursively(tmpFile, false);
                        }
                    }
                }
                break;
            case -32718:
                imageState = (SessionImageState) session.getAttribute("image");
                imageState.endTime = System.currentTimeMillis(); // 结束时间
                LogUtil.I(TAG, "change thread num :: finshTransferTime:" + imageState.endTime);

                // errorCode is used as a count of 8-byte entries; e.g. 3 needs 24 bytes remaining.
                // With fewer, rawData is left as it was and parseRanges is not called.
                if (respImageInfo.errorCode > 0 && in.remaining() >= 8 * respImageInfo.errorCode) {
                    respImageInfo.rawData = readBytes(in, 8 * respImageInfo.errorCode);
                    respImageInfo.parseRanges();
                }
                imagePacket = new ImagePacket(requestHeader, respImageInfo, null);
                break;
        }
        return imagePacket;
    }

    // 从数据包读取N个字节
    private byte[] readBytes(IoBuffer in, int len) {
        // Rejects negative or too-large lengths before reading, so a bad length throws without
        // consuming any bytes.
        if (len < 0 || len > in.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[len];
        in.get(bytes);
        return bytes;
    }

    // 保存为二级缓存文件
    private void saveSecondary(String name, byte[] data) {
        // name already carries the extension; each save helper differs only in the target
        // directory.
        FileUtil.writeBytesToFile(Constant.SECONDARY_IMAGE_PATH + name, data);
    }

    // 保存为原图文件
    private void saveOriginal(String name, byte[] data) {
        // Holds the full-size download, the source that cacheScaledBitmap reads.
        String fileName = Constant.ORIGINAL_IMAGE_PATH + name;
        LogUtil.i(TAG, "write image file " + fileName);
        FileUtil.writeBytesToFile(fileName, data);
    }

    // 保存为临时文件
    private void saveTemp(String name, byte[] data) {
        // Temp directory: the fallback for task types with no directory of their own.
        FileUtil.writeBytesToFile(Constant.TEMP_IMAGE_PATH + name, data);
    }

    // 保存为缩略图文件
    private void saveThumb(String name, byte[] data) {
        // Shared by task types 3 and 5.
        FileUtil.writeBytesToFile(Constant.THUMB_IMAGE_PATH + name, data);
    }

    // 保存为头像文件
    private void saveAvatar(String name, byte[] data) {
        // Writes into the same cache directory that cacheScaledBitmap fills.
        FileUtil.writeBytesToFile(Constant.CACHE_IMAGE_PATH + name, data);
    }


    //查看缓存中是否存在相应图片，目前只有原图做缓存，通过文件判断图片是否已经缓存
    private void cacheScaledBitmap(String name) {
        // Makes a scaled RGB_565 WebP copy of the original into the cache directory under the same
        // name, using ImageLoader2's base size and quality. It runs only when the copy is missing
        // or empty, and the original must already be on disk.
        String targetPath = Constant.CACHE_IMAGE_PATH + name;
        File file = new File(targetPath);

        // 如果缓存不存在或者文件长度为0
        if (!file.exists() || file.length() == 0) {
            ImageCompressor.compressToWebp(Constant.ORIGINAL_IMAGE_PATH + name,
                    targetPath,
                    ImageLoader2.getInstance().getBaseSize(),
                    Bitmap.Config.RGB_565,
                    ImageLoader2.getInstance().getJpegQuality(), false, false, null, true);
        }
    }

}
