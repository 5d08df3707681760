/*
 * Builds the outgoing chat entity and its conversation summary for a file message. The path, size
 * and media id come from one of two sources. When a ChatInformation has been set, createEntity
 * reads the image path and local path through MessageLogic and takes the size and media id from
 * that ChatInformation. Otherwise it XML-escapes the paths given through the setters. The chat
 * type from the base class then picks a MessageChat builder. createChatInformation takes a
 * MessageChat, such as the one createEntity returns, and picks the matching MessageLogic summary
 * builder for the same chat type.
 */
package com.baidu.hi.common.message2;

import android.content.Context;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.StringUtil;

public class FileMessageSender extends BaseMessage {

    /**
     * When set, this overrides imagePath, localPath, fileSize and mediaId in createEntity, so
     * values given through their setters are then replaced.
     */
    private ChatInformation chatInfo;

    public void setChatInfo(ChatInformation chatInfo) {
        this.chatInfo = chatInfo;
    }

    private String fileName;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private String imagePath;

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    private String localPath;

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * fileSize and mediaId have no setters and are only filled from chatInfo, so they stay 0 when
     * chatInfo is null.
     */
    private long fileSize;
    private long mediaId;
    /**
     * Used only for the MessageLogic path lookups; the no-argument constructor leaves it null.
     */
    private Context context;

    public FileMessageSender() {
    }

    public FileMessageSender(Context context) {
        this.context = context;
    }

    @Override
    public MessageChat createEntity() {
        MessageChat messageChat;
        long fromId = getSenderId();
        long toId = getReceiverId();
        int tabId = getChatType();
        if (chatInfo != null) {
            imagePath = MessageLogic.getInstance().getImagePath(context, chatInfo, false);
            localPath = MessageLogic.getInstance().getLocalPath(context, chatInfo, false);
            fileSize = chatInfo.getMsgKeyOne();
            mediaId = chatInfo.getMsgKey2();
        } else {
            // The escaped value is written back into the field, so a second createEntity call
            // without chatInfo escapes the already escaped text again.
            localPath = StringUtil.escapeXmlBasic(localPath);
            imagePath = StringUtil.escapeXml(imagePath);
        }
        // Every branch below uses type 56 for a receipt and 36 otherwise; only the builder and the
        // chat type argument differ.
        boolean isReceipt = isReceipt();
        switch (tabId) {
            case 2:
                //群聊
                int groupMsgType = isReceipt ? 56 : 36;
                messageChat = MessageChat.createGroupMessageWithReply(fromId, toId,
                        StringUtil.escapeXmlBasic(fileName), 4,
                        2, 0,
                        groupMsgType,
                        0,
                        imagePath, localPath, fileSize, mediaId,
                        getReceiptValue(),
                        getExtraFlag()
                );
                break;
            // Chat type 7 uses createReplyMessage and passes 7 as its chat type.
            case 7:
                int publicMsgType = isReceipt ? 56 : 36;
                messageChat = MessageChat.createReplyMessage(fromId, toId,
                        StringUtil.escapeXmlBasic(fileName), 4,
                        7, 0,
                        publicMsgType,
                        0,
                        imagePath, localPath, fileSize, mediaId,
                        getReceiptValue(),
                        getExtraFlag()
                );
                break;
            case 6:
                //话题群
                int topicMsgType = isReceipt ? 56 : 36;
                messageChat = MessageChat.createTopicReplyMessage(fromId, toId,
                        StringUtil.escapeXmlBasic(fileName), 4,
                        6, 0,
                        topicMsgType,
                        0,
                        imagePath, localPath, fileSize, mediaId,
                        getReceiptValue(),
                        getExtraFlag()
                );
                break;
            default:
                int singleMsgType = isReceipt ? 56 : 36;
                // the builder that keeps the contact as the chat (opposite uid), as 1:1 messages do
                messageChat = MessageChat.createGroupMessageWithReply(fromId, toId,
                        StringUtil.escapeXmlBasic(fileName), 4,
                        1, 0,
                        singleMsgType,
                        0,
                        imagePath, localPath, fileSize, mediaId,
                        getReceiptValue(),
                        getExtraFlag()
                );
                break;
        }

        //@发送标记
        if (isNeedResend()) {
            messageChat.setGroupAt2(true);
        }
        return messageChat;
    }

    /**
     * Chat type 7 has no case here, so it falls to the default reply builder together with 1:1
     * chats.
     */
    @Override
    public ChatInformation createChatInformation(MessageChat messageChat, long cid) {
        ChatInformation info;
        long fromId = getSenderId();
        int chatType = getChatType();

        switch (chatType) {
            case 2:
                info = MessageLogic.buildGroupReplyChatInformation(fromId, cid, messageChat);
                break;
            case 6:
                info = MessageLogic.buildTopicReplyChatInformation(fromId, cid, messageChat);
                break;
            default:
                info = MessageLogic.buildReplyChatInformation(fromId, cid, messageChat);
                break;
        }
        return info;
    }
}
