/*
 * Builds the stored message and chat record for a text message with an optional label, choosing
 * builders by chat type.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageLogic;

/**
 * 前端组装文本消息.
 */
public class TextMessage extends BaseMessage {

    private String description;
    private String label;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    //创建文本消息实体
    @Override
    public MessageChat createEntity() {
        final int chatType = getChatType();
        final long senderId = getSenderId();
        final long receiverId = getReceiverId();

        MessageChat msg;
        // Types 2 and 6 use the topic builder with their own type, 7 the plain builder with type
        // 7, and any other chat type is built as type 1; all use send state 4, content type 18 and
        // extra flag 0.
        switch (chatType) {
            case 2:
                msg = MessageChat.createTopicMessageWithLabel(senderId, receiverId, description,
                        4, 2, 0, 18, 0, label);
                break;
            case 6:
                msg = MessageChat.createTopicMessageWithLabel(senderId, receiverId, description,
                        4, 6, 0, 18, 0, label);
                break;
            case 7:
                msg = MessageChat.createMessageWithLabel(senderId, receiverId, description,
                        4, 7, 0, 18, 0, label);
                break;
            default:
                msg = MessageChat.createMessageWithLabel(senderId, receiverId, description,
                        4, 1, 0, 18, 0, label);
                break;
        }
        return msg;
    }

    @Override
    public ChatInformation createChatInformation(MessageChat messageChat, long time) {
        final long senderId = getSenderId();
        ChatInformation chatInformation;
        final int chatType = getChatType();
        // Type 2 gives a group record and 6 a multi-chat record; type 7 and any other type both
        // give a plain record, so the separate 7 case behaves like the default.
        switch (chatType) {
            case 2:
                chatInformation = MessageLogic.createGroupChatInformation(senderId, time, messageChat);
                break;
            case 6:
                chatInformation = MessageLogic.createMultiChatInformation(senderId, time, messageChat);
                break;
            case 7:
                chatInformation = MessageLogic.createChatInformation(senderId, time, messageChat);
                break;
            default:
                chatInformation = MessageLogic.createChatInformation(senderId, time, messageChat);
                break;
        }
        return chatInformation;
    }
}
