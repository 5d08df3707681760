package com.baidu.hi.common.message2;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.ShareTodoEntity;
import com.baidu.hi.logic.MessageLogic;

public class ShareTodoMessageSender extends BaseMessage {

    /**
     * Passed unchanged to the builders, with no null check here.
     */
    private ShareTodoEntity shareTodo;

    public void setShareTodo(ShareTodoEntity shareTodo) {
        this.shareTodo = shareTodo;
    }

    @Override
    public MessageChat createEntity() {
        MessageChat messageChat;
        int chatType = getChatType();
        long fromid = getSenderId();
        long toid = getReceiverId();
        // Every builder gets 4 and 0 in the same argument positions; only the chat type value
        // differs.
        switch (chatType) {
            case 2:
                messageChat = MessageChat.createShareTodoMessageForPeer(fromid,
                        toid,
                        4,
                        2,
                        0, shareTodo);
                break;
            case 7:
                messageChat = MessageChat.createShareTodoMessage(
                        fromid,
                        toid,
                        4,
                        7,
                        0,
                        shareTodo);
                break;
            case 6:
                messageChat = MessageChat.createShareTodoMessageForPeer(fromid,
                        toid,
                        4,
                        6,
                        0, shareTodo);
                break;
            default:
                messageChat = MessageChat.createShareTodoMessage(fromid,
                        toid,
                        4,
                        1,
                        0,
                        shareTodo);
                break;
        }
        return messageChat;
    }

    @Override
    public ChatInformation createChatInformation(MessageChat messageChat, long cid) {
        ChatInformation info;
        long uid = getSenderId();
        int chatType = getChatType();
        switch (chatType) {
            case 2:
                info = MessageLogic.buildGroupChatInformation(uid, cid, messageChat);
                break;
            // Type 7 has its own case but uses the same builder as the default.
            case 7:
                info = MessageLogic.buildChatInformation(uid, cid, messageChat);
                break;
            case 6:
                info = MessageLogic.buildTopicChatInformation(uid, cid, messageChat);
                break;
            default:
                info = MessageLogic.buildChatInformation(uid, cid, messageChat);
                break;
        }
        return info;
    }
}
