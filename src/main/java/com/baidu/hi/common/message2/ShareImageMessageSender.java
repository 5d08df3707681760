/*
 * Builds a forwarded-image message. The source image is compressed into the cache, and the
 * resulting md5, dimensions and extension are written into the ShareMessage, which is then wrapped
 * in a MessageChat. If compression gives no bitmap or md5, the ShareMessage is sent with whatever
 * content fields it already had. createChatInformation builds the group, topic or plain summary
 * for the same chat type.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.logic.MessageLogic;

/**
 * 作用描述   消息转发（图片）
 */
public class ShareImageMessageSender extends BaseMessage {

    private ShareMessage shareMessage;

    public void setShareMessage(ShareMessage shareMessage) {
        this.shareMessage = shareMessage;
    }

    private String sourcePath;

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    @Override
    public MessageChat createEntity() {
        // The cache file name is the source file md5 with a fixed .jpg suffix, whatever the source
        // format.
        String fileName = FileUtil.getFileMd5(sourcePath) + ".jpg";
        ImageCompressedResult result = ImageCompressor.compressToCache(sourcePath, fileName);
        // On failure the content fields are left untouched and the message is still built below.
        if (result != null && result.bitmap != null && StringUtil.isNotBlank(result.md5)) {
            String cacheKey = result.md5 + "@4";
            ImageLoader2.getInstance().cacheBitmap(cacheKey, result.bitmap);

            String md5 = "";
            String ext = "";
            // The md5 may carry an extension. For example, "abc.png" splits into md5 "abc" and ext
            // "png", and "abc" with no dot gives md5 "abc" and an empty ext.
            if (result.md5.contains(".")) {
                String[] strArray = result.md5.split("\\.");

                if (strArray.length >= 1) {
                    md5 = strArray[0];
                }
                if (strArray.length >= 2) {
                    ext = strArray[1];
                }
            } else {
                md5 = result.md5;
            }

            shareMessage.contentMd5 = md5;
            // Width goes into contentSize and height into contentDuration; packContentInfo runs
            // only after these and the md5 are set.
            shareMessage.contentSize = result.image_width;
            shareMessage.contentDuration = result.image_height;
            shareMessage.packContentInfo();
            shareMessage.contentUrl = "";
            // contentTime takes the extension with a leading dot, so "abc.png" gives ".png", and
            // an empty ext gives ".jpg".
            shareMessage.contentTime = ext == null || ext.length() == 0 ? ".jpg" : ("." + ext);
            LogUtil.I("ShareImageFileMessage", "MsgSender:combineMD5AndWH:" + shareMessage.contentMd5 + " " + shareMessage.contentSize + " " + shareMessage.contentDuration);
        }
        MessageChat messageChat;
        int chatType = getChatType();
        long fromid = getSenderId();
        long toid = getReceiverId();
        // Group and topic chats use the peer builder and all others use createShareMessage; each
        // passes the real chat type and 28.
        switch (chatType) {
            case 2:
                messageChat = MessageChat.createShareMessageForPeer(fromid,
                        toid,
                        shareMessage,
                        5,
                        chatType,
                        0,
                        28);
                break;
            case 6:
                messageChat = MessageChat.createShareMessageForPeer(fromid,
                        toid,
                        shareMessage,
                        5,
                        chatType,
                        0,
                        28);
                break;
            default:
                messageChat = MessageChat.createShareMessage(fromid,
                        toid,
                        shareMessage,
                        5,
                        chatType,
                        0,
                        28);
                break;
        }
        // Extra flag 2 and the ShareMessage are set after building, for every chat type.
        messageChat.setExtraFlag(2);
        messageChat.setShareMessage(shareMessage);
        LogUtil.I("ShareImageFileMessage", "MsgSender::OBJ1:" + messageChat.toString());
        return messageChat;
    }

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
        LogUtil.I("ShareImageFileMessage", "MsgSender::OBJ2:" + info.toString());
        return info;
    }
}
