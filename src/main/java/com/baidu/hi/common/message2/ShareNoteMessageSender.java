/*
 * Builds an outgoing shared-note message from the ShareNoteEntity passed to setShareNote.
 * createEntity uses the peer builder for group (2) and topic (6) chats and createShareNoteMessage
 * for type 7 and all others, passing 1 as the chat type in the default case. createChatInformation
 * then picks the group, topic or plain summary builder for the same chat type.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.ShareNoteEntity;
import com.baidu.hi.logic.MessageLogic;

public class ShareNoteMessageSender extends BaseMessage {

    /**
     * Passed unchanged to the builders, with no null check here.
     */
    private ShareNoteEntity shareNote;

    public void setShareNote(ShareNoteEntity shareNote) {
        this.shareNote = shareNote;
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
                messageChat = MessageChat.createShareNoteMessageForPeer(fromid,
                        toid,
                        4,
                        2,
                        0, shareNote);
                break;
            case 7:
                messageChat = MessageChat.createShareNoteMessage(
                        fromid,
                        toid,
                        4,
                        7,
                        0,
                        shareNote);
                break;
            case 6:
                messageChat = MessageChat.createShareNoteMessageForPeer(fromid,
                        toid,
                        4,
                        6,
                        0, shareNote);
                break;
            default:
                messageChat = MessageChat.createShareNoteMessage(fromid,
                        toid,
                        4,
                        1,
                        0,
                        shareNote);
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
