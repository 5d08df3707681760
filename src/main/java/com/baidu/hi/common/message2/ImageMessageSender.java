/*
 * Builds an outgoing picture message and can later swap in the result of a separate, larger
 * compression. With compressing set, createEntity hashes the source file, makes a thumbnail named
 * after that hash, caches its bitmap under md5 + "@4" and records its dimensions; otherwise it
 * uses newMd5 as given. applyCompressResult renames the thumbnail files from thumbMd5 to the new
 * md5 and updates the stored message row. It also updates the in-memory MessageChat and
 * ChatInformation and re-caches the bitmap under the new key. It reads getMessageChat() and
 * getChatInformation(), so it must run after both are set, and thumbMd5 links the two steps.
 */
package com.baidu.hi.common.message2;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.baidu.hi.common.Constant;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.file.local.FileUtils;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.FileInfo;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;

import java.io.File;

/**
 * 各类图片消息（拍照图片/相册图片）
 */
public class ImageMessageSender extends BaseMessage {

    private String sourcePath; //压缩前文件路径

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /**
     * md5 of the thumbnail currently on disk and in the bitmap cache; applyCompressResult finds
     * the old files by it and then sets it to the new md5.
     */
    private String thumbMd5;

    public String getThumbMd5() {
        return thumbMd5;
    }

    public void setThumbMd5(String thumbMd5) {
        this.thumbMd5 = thumbMd5;
    }

    /**
     * Used as the message body when createEntity runs without compressing; applyCompressResult
     * replaces it with the compression md5.
     */
    private String newMd5;

    public void setNewMd5(String newMd5) {
        this.newMd5 = newMd5;
    }

    /**
     * When true, createEntity builds the thumbnail itself from sourcePath instead of using newMd5.
     */
    private boolean compressing;

    public boolean isCompressing() {
        return compressing;
    }

    public void setCompressing(boolean compressing) {
        this.compressing = compressing;
    }

    private boolean isFullImage; //是否要发送原图

    public boolean isFullImage() {
        return isFullImage;
    }

    public void setFullImage(boolean fullImage) {
        isFullImage = fullImage;
    }

    /**
     * fullMd5 and fullSize describe the full image. They go into the message's local path and
     * sequence and into the xlarge columns of the row, and stay null and 0 unless set by a setter
     * or a full-image branch.
     */
    private String fullMd5;

    public void setFullMd5(String fullMd5) {
        this.fullMd5 = fullMd5;
    }

    private long fullSize;

    public long getFullSize() {
        return fullSize;
    }

    public void setFullSize(long fullSize) {
        this.fullSize = fullSize;
    }

    /**
     * Dimensions sent with the message; the compressing branch overwrites them with the
     * thumbnail's own dimensions.
     */
    private int imageHeight;

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    private int imageWidth;

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    @Override
    public MessageChat createEntity() {
        // Starts from newMd5; the compressing branch replaces it with the thumbnail md5.
        String finalMd5 = newMd5;
        //拍照/相册选图时，新创建Chat实体时。发送图片时，需要生成缩略图。
        if (compressing) {
            FileInfo fileInfo = FileUtil.getFileInfo(sourcePath);
            // A missing file info or empty md5 returns null, as do the later thumbnail failures,
            // so callers must handle a null entity.
            if (fileInfo == null || fileInfo.md5 == null || fileInfo.md5.length() == 0) {
                LogUtil.e("ImageMessage", "MsgSender::make src file md5 fail. " + sourcePath);
                return null;
            }
            String ext = FileUtil.getFileExtension(sourcePath);
            // The thumbnail name is the source content md5 joined to the source extension with a
            // dot.
            String fileName = fileInfo.md5 + "." + ext;
            long fileSize = fileInfo.size;
            LogUtil.I("ImageMessage", "MsgSender::src file path: " + sourcePath);
            LogUtil.I("ImageMessage", "MsgSender::src file name: " + fileName);
            LogUtil.I("ImageMessage", "MsgSender::src file size: " + fileSize);
            ImageCompressedResult createThumbResult = ImageCompressor.createThumb(sourcePath, fileName);
            if (createThumbResult == null) {
                LogUtil.e("ImageMessage", "MsgSender::compress thumb result is null. " + sourcePath);
                return null;
            }
            int result = createThumbResult.result;
            // Only result code 1 counts as success; any other code is logged and no entity is
            // built.
            if (result != 1) {
                LogUtil.e("ImageMessage", "MsgSender::compress thumb fail: " + result + "|" + sourcePath);
                return null;
            }
            if (createThumbResult.bitmap == null || TextUtils.isEmpty(createThumbResult.md5)) {
                LogUtil.e("ImageMessage", "MsgSender::compress thumb md5/bitmap missing. " + createThumbResult.md5 + "|" + sourcePath);
                return null;
            }
            LogUtil.d("ImageMessage", "MsgSender::compress thumb file name: " + createThumbResult.md5);
            // applyCompressResult builds keys with the same "@4" suffix when it moves this bitmap
            // to its new md5.
            String cacheKey = createThumbResult.md5 + "@4";
            ImageLoader2.getInstance().cacheBitmap(cacheKey, createThumbResult.bitmap);
            imageHeight = createThumbResult.image_height;
            imageWidth = createThumbResult.image_width;
            // For a full image, the thumbnail md5 and the untouched source size serve as the
            // full-image values until applyCompressResult replaces them.
            if (isFullImage) {
                fullMd5 = createThumbResult.md5;
                fullSize = fileSize; //直接用原图的大小
            }
            thumbMd5 = createThumbResult.md5;
            finalMd5 = thumbMd5;
        }
        MessageChat messageChat;
        int chatType = getChatType();
        long fromid = getSenderId();
        long toid = getReceiverId();
        // Group (2) and topic (6) chats carry the md5 as the text body through the simple
        // builders. Type 7 and every other type use createPictureMessage, which passes 1 as the
        // chat type in the default case.
        switch (chatType) {
            case 2:
                messageChat = MessageChat.createGroupTextSimple(fromid,
                        toid,
                        finalMd5,
                        5,
                        2,
                        0,
                        3,
                        2);
                break;
            case 7:
                messageChat = MessageChat.createPictureMessage(fromid,
                        toid,
                        5,
                        7,
                        0,
                        finalMd5,
                        2);
                break;
            case 6:
                messageChat = MessageChat.createTopicMessageSimple(fromid,
                        toid,
                        finalMd5,
                        5,
                        6,
                        0,
                        3,
                        2);
                break;
            default:
                messageChat = MessageChat.createPictureMessage(fromid,
                        toid,
                        5,
                        1,
                        0,
                        finalMd5,
                        2);
                break;
        }
        messageChat.setImageHeight(imageHeight);
        messageChat.setImageWidth(imageWidth);
        messageChat.appendImageSize();
        // The source path is kept as extra data; applyCompressResult later overwrites it with the
        // new md5.
        messageChat.setLocalPath(fullMd5);
        messageChat.setSequence(fullSize);
        messageChat.setExtraData(sourcePath);
        LogUtil.I("ImageMessage", "MsgSender::OBJ1:" + messageChat.toString());
        return messageChat;
    }

    /**
     * Type 7 has no case, so it uses buildChatInformation like every other non-group, non-topic
     * type.
     */
    @Override
    public ChatInformation createChatInformation(MessageChat messageChat, long cid) {
        ChatInformation info;
        long fromid = getSenderId();
        int chatType = getChatType();
        switch (chatType) {
            case 2:
                info = MessageLogic.buildGroupChatInformation(fromid, cid, messageChat);
                break;
            case 6:
                info = MessageLogic.buildTopicChatInformation(fromid, cid, messageChat);
                break;
            default:
                info = MessageLogic.buildChatInformation(fromid, cid, messageChat);
                break;
        }
        LogUtil.I("ImageMessage", "MsgSender::OBJ2:" + info.toString());
        return info;
    }

    /**
     * 如果是拍照/相册选图后新创建的Chat实体，压缩后，需要用下面的结果覆盖原来的文件
     * 需要压缩返回结果。
     */
    public boolean applyCompressResult(ImageCompressedResult compressResult) {
        boolean success = false;
        // The new md5 is stored before any file work, so it stays even when the method returns
        // false.
        newMd5 = compressResult.md5;
        if (isFullImage) {
            fullMd5 = compressResult.xlargeMd5;
            fullSize = compressResult.xlargeSize;
        }
        // Thumbnail files are named by the bare md5 under THUMB_IMAGE_PATH.
        String oldFile = Constant.THUMB_IMAGE_PATH + thumbMd5;
        String newFile = Constant.THUMB_IMAGE_PATH + newMd5;
        // If the old thumbnail is gone, the new one must already exist. If the old one exists
        // under a name that differs ignoring case, it is moved onto the new name, and a failed
        // move aborts with false.
        if (!new File(oldFile).exists()) {
            if (!new File(newFile).exists()) {
                LogUtil.e("ImageMessage", "MsgSender::thumb img missing. " + oldFile);
                return success;
            }
        } else if (!oldFile.equalsIgnoreCase(newFile)) {
            if (!FileUtils.moveFile(oldFile, newFile, true)) {
                LogUtil.e("ImageMessage", "MsgSender::thumb img rename fail. " + oldFile + "|" + newFile);
                return success;
            }
            //处理小缩略图
            String oldTinyImg = Constant.TINY_IMAGE_PATH + thumbMd5;
            // The tiny thumbnail is moved the same way, but a missing file or failed move is only
            // logged and does not stop the update.
            String newTinyImg = Constant.TINY_IMAGE_PATH + newMd5;
            if (!(new File(oldTinyImg).exists()) || !FileUtils.moveFile(oldTinyImg, newTinyImg, true)) {
                LogUtil.e("ImageMessage", "MsgSender::tiny img is not existed or is renamed fail. ");
            }
        }
        // The entity created earlier must already be set; its msg id is the row key for the update
        // below.
        MessageChat messageChat = getMessageChat();
        messageChat.setMediaPath(newMd5);
        messageChat.appendImageSize();

        int chattype = getChatType();
        long cid = messageChat.getMsgId();
        boolean rst = false;
        // Body and raw columns both take the new md5. thumbnail_url takes getDisplayFileName, read
        // after setMediaPath and appendImageSize have run.
        ContentValues values = new ContentValues();
        values.put("msg_body", newMd5);
        values.put("raw_msg", newMd5);
        values.put("thumbnail_url", messageChat.getDisplayFileName());
        values.put("xlarge_url", fullMd5);
        values.put("xlarge_size", fullSize);
        // The table follows the chat type: group, topic, or the 1:1 table for every other type,
        // including 7.
        switch (chattype) {
            case 2:
                rst = GroupMessageDBUtil.getInstance().updateById(cid, values);
                break;
            case 6:
                rst = TopicMessageDBUtil.getInstance().updateById(cid, values);
                break;
            default:
                rst = MessageDBUtil.getInstance().updateById(cid, values);
                break;
        }
        // The in-memory objects change only when the row update succeeds, which keeps them in step
        // with the database; on failure the method returns false.
        if (!rst) {
            LogUtil.e("ImageMessage", "MsgSender::after compress lager img, update DB fail.");
        } else {
            messageChat.setMsgBody(newMd5);
            messageChat.setExtraData(newMd5);
            if (isFullImage) {
                messageChat.setLocalPath(fullMd5);
                messageChat.setSequence(fullSize);
            }
            setMessageChat(messageChat);
            ChatInformation chatInfo = getChatInformation();
            // ChatInformation keeps the full-image md5 and size in its shared title and server
            // time fields.
            chatInfo.setMsgBody(newMd5);
            chatInfo.setAtContent(newMd5);
            chatInfo.setThumbnailUrl(newMd5);
            if (isFullImage) {
                chatInfo.setSharedTitle(fullMd5);
                chatInfo.setServerTime(fullSize);
            }
            setChatInformation(chatInfo);
            // The cached thumbnail bitmap is registered again under the new md5 key; the old entry
            // is not removed here.
            String oldCacheKey = thumbMd5 + "@4";
            Bitmap thumb = ImageLoader2.getInstance().getCachedBitmap(oldCacheKey);
            String newCacheKey = newMd5 + "@4";
            ImageLoader2.getInstance().cacheBitmap(newCacheKey, thumb);
            // thumbMd5 now names the renamed files, so a later call starts from them.
            thumbMd5 = newMd5;
            LogUtil.I("ImageMessage", "MsgSender::OBJ3:" + chatInfo.toString());
            success = true;
        }
        return success;
    }
}
