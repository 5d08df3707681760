/*
 * Builds a forwarded message of any kind from a ShareMessage. Group (2) and topic (6) chats use
 * the peer builder and all others use createShareMessage, each with the real chat type and 14.
 * createChatInformation picks the matching summary builder. The class also holds a ChatPage that a
 * caller can close after sending.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.common.chat.listeners.ChatPage;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.MessageLogic;

/**
 * 作用描述   消息转发（多种类型）
 */
public class ShareMessageSender extends BaseMessage {

    /**
     * Only read in this class; finishChatActivity calls finish on it directly, so it must be
     * non-null before that call.
     */
    private ChatPage chatActivity;

    public ChatPage getChatActivity() {
        return chatActivity;
    }

    public void finishChatActivity() {
        chatActivity.finish();
    }

    private ShareMessage shareMessage;

    public void setShareMessage(ShareMessage shareMessage) {
        this.shareMessage = shareMessage;
    }

    @Override
    public MessageChat createEntity() {
        MessageChat messageChat;
        int chatType = getChatType();
        long fromid = getSenderId();
        long toid = getReceiverId();
        // Cases 2 and 6 share one call because the real chat type is passed through rather than a
        // fixed value.
        switch (chatType) {
            case 2:
            case 6:
                messageChat = MessageChat.createShareMessageForPeer(fromid,
                        toid,
                        shareMessage,
                        4,
                        chatType,
                        0,
                        14);
                break;
            default:
                messageChat = MessageChat.createShareMessage(fromid,
                        toid,
                        shareMessage,
                        4,
                        chatType,
                        0,
                        14);
                break;
        }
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
        return info;
    }
}
