/*
 * Starts the upload that fits the message's display type and passes the MessageListener from
 * attachListener to every upload call, so attachListener must run before startTransfer. Type 3
 * uploads the shared full image when one is asked for and available, and otherwise the local image
 * from the image directory. Type 28 uploads that same local image. Type 30 uploads a custom
 * sticker: one over 2 MB is first compressed, its GIF and PNG files are renamed to the new MD5,
 * and the local sticker record is updated. Sticker preparation failures call the listener's
 * onMessage and stop without uploading; any other type is only logged.
 */
package com.baidu.hi.common.msgprocessor;

import android.text.TextUtils;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.local.FileUtils;
import com.baidu.hi.image.ImageTransferManager;
import com.baidu.hi.listener.MessageListener;
import com.baidu.hi.logic.ExpressionLogic;
import com.baidu.hi.utils.ExpressionHelper;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.LogUtil;

/**
 * 图片发送目标
 */
public class ImageTransferTarget extends MessageTarget {
    /**
     * Set only through attachListener and null until then; every upload call and every failure
     * path below uses it.
     */
    private MessageListener imageListener;
    /**
     * 是否上传原图
     */
    private boolean isFullImage;

    /**
     * @param context 消息上下文
     */
    public ImageTransferTarget(BaseMessage context) {
        super(context);
    }

    /**
     * @param context     消息上下文
     * @param isFullImage 是否全尺寸
     */
    public ImageTransferTarget(BaseMessage context, boolean isFullImage) {
        super(context);
        // With the one-argument constructor this stays false, so type 3 never takes the full-image
        // branch.
        this.isFullImage = isFullImage;
    }

    public boolean isFullImage() {
        return isFullImage;
    }

    @Override
    public void attachListener(Object listener) {
        imageListener = (MessageListener) listener;
    }

    @Override
    public void startTransfer() {
        ChatInformation chatInformation = getContext().getChatInformation();
        //1. check if it's forward realize
        switch (chatInformation.getDisplayMsgType()) {
            case 3:
                if (isFullImage) {
                    // The full image is used only when a shared title exists and the server time
                    // is non-zero. Otherwise it falls back to the same large-image upload as when
                    // isFullImage is false.
                    if (!TextUtils.isEmpty(chatInformation.getSharedTitle())
                            && chatInformation.getServerTime() != 0) {
                        String sharetitle = Constant.SHARED_IMAGE_DIR +
                                chatInformation.getSharedTitle();
                        ImageTransferManager.getInstance().uploadFullImage(sharetitle,
                                chatInformation, imageListener, true);
                    } else {
                        String filePath = Constant.IMAGE_DIR +
                                chatInformation.getFileName();
                        ImageTransferManager.getInstance().uploadLargeImage(filePath,
                                chatInformation, imageListener, true);
                    }
                } else {
                    String filePath = Constant.IMAGE_DIR +
                            chatInformation.getFileName();
                    ImageTransferManager.getInstance().uploadLargeImage(filePath,
                            chatInformation, imageListener, true);
                }
                break;
            // Type 28 uploads the same local file as the type 3 large-image path, with an extra
            // debug log.
            case 28:
                String filePath = Constant.IMAGE_DIR +
                        chatInformation.getFileName();
                LogUtil.d("MsgImgTransferRequest", "start upload thumbnail img: " + filePath);
                ImageTransferManager.getInstance().uploadLargeImage(filePath,
                        chatInformation, imageListener, true);
                break;
            case 30:
                filePath = chatInformation.getFileName();
                // Stickers sit in the GIF directory under their bare file name, so the path is
                // built from the name alone.
                filePath = ExpressionHelper.defaultGifDir + filePath;
                // Display image type 6 skips the size check and compression and goes straight to
                // upload.
                if (chatInformation.getDisplayImageType() != 6) {
                    // ### begin: 处理本地自定义表情过大要压缩的情况
                    long fileLength = 0L;
                    try {
                        fileLength = FileUtils.getFileSize(filePath);
                        // 2 * 1024 * 1024 is 2,097,152 bytes; a sticker of exactly that size is
                        // not compressed.
                        if (fileLength > 2 * 1024 * 1024) { //2M
                            String fileName = "";
                            String reg = ".";
                            String suffix = "";
                            // lastIndexOf takes a plain string, so the dot is matched literally.
                            // For example, abc.gif gives fileName abc and suffix gif, while a name
                            // with no dot leaves both empty.
                            int point = chatInformation.getFileName().lastIndexOf(reg);
                            if (point != -1) {
                                fileName = chatInformation.getFileName().substring(0, point);
                                suffix = chatInformation.getFileName().substring(point + 1);
                            }
                            // 获取文件MD5
                            String retMd5 = FileUtil.getFileMd5(filePath);
                            // Compression runs only when the MD5 is known and differs from the
                            // base name, ignoring case. An empty MD5, or one equal to the name, is
                            // reported through onMessage with no upload.
                            if (!TextUtils.isEmpty(retMd5) && !retMd5.equalsIgnoreCase(fileName)) {
                                LogUtil.e("MsgImgTransferRequest", "custom sticker size exceed and compress. " + fileLength + "|" + retMd5 + "|" + chatInformation.toString());
                                // 2.进行压缩
                                ImageCompressedResult compressedresult = ExpressionLogic
                                        .compressImageToFile(filePath, ExpressionHelper.defaultGifDir, chatInformation.getFileName());
                                LogUtil.d("MsgImgTransferRequest", "compress result: " + compressedresult.toString());
                                // Only a result of 1 leads to renaming; any other result skips the
                                // rename block and the sticker is uploaded from its original path.
                                if (compressedresult.result == 1) {
                                    // 重命名文件
                                    retMd5 = compressedresult.md5;
                                    long compressedSize = compressedresult.size;
                                    if (!TextUtils.isEmpty(retMd5)) {
                                        // The compressed GIF is renamed to the new MD5 plus the
                                        // old suffix, and its PNG companion is renamed to the MD5
                                        // with .png. Both moves must succeed before the sticker
                                        // record is touched.
                                        String matchUrl = retMd5 + reg + suffix;
                                        boolean result = FileUtils.moveFile(filePath,
                                                ExpressionHelper.defaultGifDir + matchUrl, true);
                                        String srcNameUrl = fileName + ".png";
                                        srcNameUrl = ExpressionHelper.defaultPngDir + srcNameUrl;
                                        String dstNameUrl = retMd5 + ".png";
                                        boolean imageResult = FileUtils.moveFile(srcNameUrl,
                                                ExpressionHelper.defaultPngDir + dstNameUrl, true);
                                        if (result && imageResult) {
                                            // 更新本地表情数据库
                                            boolean removeResult = ExpressionLogic.getInstance().removeCustomFaceEntry(fileName, retMd5, compressedSize);
                                            // thumbnailUrl is pointed at the new name only after
                                            // the local sticker record is updated; a failure at
                                            // any step of this chain ends with onMessage and no
                                            // upload.
                                            if (removeResult) {
                                                // 更新chatInformation.thumbnailUrl字段, 并且更改fileName字段
                                                chatInformation.setThumbnailUrl(matchUrl);
                                                // The path is rebuilt from chatInformation's file
                                                // name, not from matchUrl.
                                                filePath = ExpressionHelper.defaultGifDir + chatInformation.getFileName();
                                            } else {
                                                LogUtil.e("MsgImgTransferRequest", "update DB fail.");
                                                imageListener.onMessage(chatInformation);
                                                return;
                                            }
                                        } else {
                                            LogUtil.e("MsgImgTransferRequest", "rename fail.");
                                            imageListener.onMessage(chatInformation);
                                            return;
                                        }
                                    } else {
                                        LogUtil.e("MsgImgTransferRequest", "compress no md5.");
                                        imageListener.onMessage(chatInformation);
                                        return;
                                    }
                                }
                            } else {
                                LogUtil.e("MsgImgTransferRequest", "custom sticker size exceed, md5 no difference." + fileLength + "|" + chatInformation.toString());
                                imageListener.onMessage(chatInformation);
                                return;
                            }
                        }

                        LogUtil.d("MsgImgTransferRequest", "custom sticker size " + fileLength);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception from the size lookup, hashing, compression or renaming ends
                        // here: it is logged, reported through onMessage, and no upload starts.
                        LogUtil.e("MsgImgTransferRequest", "get custom sticker size fail." + fileLength + "|" + chatInformation.toString());
                        imageListener.onMessage(chatInformation);
                        return;
                    }
                    // ### end
                }
                LogUtil.d("MsgImgTransferRequest", "start upload custom sticker img: " + filePath);
                ImageTransferManager.getInstance().uploadCustomSticker(filePath, chatInformation, imageListener);
                break;
            // No upload starts and the listener is not called for other display types.
            default:
                LogUtil.e("MsgImgTransferRequest", "please check display msg type. ");
                break;
        }
    }
}
