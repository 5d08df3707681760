/*
 * Builds an outgoing location message from the LocationEntity passed to setLocation. createEntity
 * uses the peer builder for group (2) and topic (6) chats and createLocationMessage for type 7 and
 * all others, passing 1 as the chat type in the default case. createChatInformation then picks the
 * group, topic or plain summary builder for the same chat type.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.LocationEntity;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageLogic;

public class LocationMessageSender extends BaseMessage {

    /**
     * Passed unchanged to the builders, with no null check here.
     */
    private LocationEntity location;

    public void setLocation(LocationEntity location) {
        this.location = location;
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
                messageChat = MessageChat.createLocationMessageForPeer(fromid,
                        toid,
                        4,
                        2,
                        0, location);
                break;
            case 7:
                messageChat = MessageChat.createLocationMessage(
                        fromid,
                        toid,
                        4,
                        7,
                        0,
                        location);
                break;
            case 6:
                messageChat = MessageChat.createLocationMessageForPeer(fromid,
                        toid,
                        4,
                        6,
                        0, location);
                break;
            default:
                messageChat = MessageChat.createLocationMessage(fromid,
                        toid,
                        4,
                        1,
                        0,
                        location);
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
