/*
 * Builds a contact-card message from a ShareInfo. For a friend card the title is the friend's
 * display name, looked up by the card's public id, and the summary is a fixed app string. One
 * builder, createMessageFromShare, serves every chat type, while createChatInformation picks the
 * group, topic or plain summary builder.
 */
package com.baidu.hi.common.message2;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.share.ContentType;

public class VCardMessageSender extends BaseMessage {

    private ShareInfo contactCard;

    public void setContactCard(ShareInfo contactCard) {
        this.contactCard = contactCard;
    }

    @Override
    public MessageChat createEntity() {
        MessageChat messageChat;
        int chatType = getChatType();
        long fromid = getSenderId();
        long toid = getReceiverId();

        // Stays null for non-friend cards or when no friend is found, and is then passed to the
        // builder as null.
        String title = null;
        if (contactCard.getContentType() == ContentType.VCARDFRIEND) {
            Friend f = ContactManager.getInstance().getFriend(contactCard.getPubIdAsLong());
            if (f != null) {
                title = f.getDisplayName();
            }
        }
        String summary = HiApplication.context.getString(R.string.vcard_op);
        // The real chat type and type 28 are passed for every chat.
        messageChat = MessageChat.createMessageFromShare(fromid, toid, contactCard, 4, chatType, 0,
                28, title, summary);
        return messageChat;
    }

    @Override
    public ChatInformation createChatInformation(MessageChat messageChat, long cid) {
        ChatInformation info;
        long fromId = getSenderId();
        int chatType = getChatType();

        // Type 7 has no case and uses the plain builder with the other non-group, non-topic types.
        switch (chatType) {
            case 2:
                info = MessageLogic.buildGroupChatInformation(fromId, cid, messageChat);
                break;
            case 6:
                info = MessageLogic.buildTopicChatInformation(fromId, cid, messageChat);
                break;
            default:
                info = MessageLogic.buildChatInformation(fromId, cid, messageChat);
                break;
        }
        return info;
    }
}
