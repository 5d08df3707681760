/*
 * Sends a video as a chat message. createEntity uses the group/topic form for chat types 2 and 6
 * and the peer form for every other type. createChatInformation builds the matching
 * ChatInformation and, when shareMode is 1, derives an FShareFile from it, so getFileShare returns
 * a value only after that call.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.logic.MessageLogic;

/**
 * 视频消息
 */
public class VideoMessage extends BaseMessage {
    /**
     * 视频实体对象
     */
    private VideoEntity videoEntity;

    /**
     * shareMode为1时，创建ChatInformation后生成的文件分享对象
     */
    private FShareFile fileShare;

    /**
     * 分享模式，为1时生成文件分享对象
     */
    private int shareMode = 0;

    /**
     * Must be set before createEntity, which passes this entity to every builder.
     */
    public void setVideoEntity(VideoEntity videoEntity) {
        this.videoEntity = videoEntity;
    }

    public FShareFile getFileShare() {
        return fileShare;
    }

    public int getShareMode() {
        return shareMode;
    }

    public void setShareMode(int shareMode) {
        this.shareMode = shareMode;
    }

    @Override
    public MessageChat createEntity() {
        MessageChat messageChat;
        int chatType = getChatType();
        long senderId = getSenderId();
        long receiverId = getReceiverId();
        // Types 2 and 6 make the same call; only the default branch uses the peer builder.
        switch (chatType) {
            case 2:
                messageChat = MessageChat.createRichMessage(senderId, receiverId,
                        videoEntity, 5, chatType, 0);
                break;
            case 6:
                messageChat = MessageChat.createRichMessage(senderId, receiverId,
                        videoEntity, 5, chatType, 0);
                break;
            default:
                messageChat = MessageChat.createRichMessageForPeer(senderId, receiverId,
                        videoEntity, 5, chatType, 0);
                break;
        }
        return messageChat;
    }

    @Override
    public ChatInformation createChatInformation(MessageChat messageChat, long requestId) {
        ChatInformation chatInformation;
        long senderId = getSenderId();
        int chatType = getChatType();
        switch (chatType) {
            case 2:
                chatInformation = MessageLogic.createGroupChatInformation(senderId, requestId, messageChat);
                break;
            case 6:
                chatInformation = MessageLogic.createTopicChatInformation(senderId, requestId, messageChat);
                break;
            default:
                chatInformation = MessageLogic.createSingleChatInformation(senderId, requestId, messageChat);
                break;
        }

        // For any other mode fileShare is left as it was, which is null unless an earlier call set
        // it.
        if (shareMode == 1) {
            fileShare = buildFileShare(chatInformation);
        }
        return chatInformation;
    }

    /**
     * 根据ChatInformation构建视频的FShareFile
     *
     * @param chatInformation 视频消息的ChatInformation
     * @return 文件分享对象
     */
    private FShareFile buildFileShare(ChatInformation chatInformation) {
        FShareFile fileShare = new FShareFile();
        // The share target is oppositeUid for text messages and oppositeOwner otherwise.
        fileShare.targetId = chatInformation.isTextMsg() ? chatInformation.oppositeUid : chatInformation.oppositeOwner;
        // File details come from the video entity carried by chatInformation, not from the
        // videoEntity field.
        fileShare.fileId = chatInformation.getVideoEntity().fid;
        fileShare.targetType = chatInformation.msgType;
        fileShare.fileName = chatInformation.getVideoEntity().videoName;
        fileShare.fileSize = chatInformation.getVideoEntity().videoSize;
        fileShare.fileKey = chatInformation.getVideoEntity().videoMd5;
        fileShare.downloadUrl = chatInformation.getVideoEntity().videoMd5;     // 用MD5代替
        return fileShare;
    }
}
