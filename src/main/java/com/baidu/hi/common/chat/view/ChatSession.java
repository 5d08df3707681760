/*
 * Describes one open chat by type and id, and owns the ChatFragment that displays it. Each
 * constructor creates the fragment and passes it a Bundle of launch arguments through
 * ChatView.setBundle, so the cast in getChatView relies on ChatFragment being a ChatView. Unread
 * counts and message location are also kept here, and updateMsgLocation refreshes them from a
 * Conversation. equals matches another session or a ChatFragment by type and id, treating types 1
 * and 4 alike.
 */
package com.baidu.hi.common.chat.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.baidu.hi.activities.ChatFragment;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.receipt.MsgLocationInfo;

public class ChatSession {
    private int chatType;
    private long chatId;
    /**
     * Stays -1 unless the long constructor or updateMsgLocation sets it. ChatHeadsAdapter hides
     * the badge for -1 just as it does for zero.
     */
    private int unreadCount = -1;
    /**
     * Unlike unreadCount, this value is never put in the fragment's bundle. It lives only on this
     * object.
     */
    private int secondaryUnreadCount = -1;
    private Fragment fragment;
    private MsgLocationInfo msgLocationInfo;

    public ChatSession(int chatType, long chatId) {
        fragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("chat_intent_type", chatType);
        bundle.putLong("chatUserImid", chatId);
        this.chatType = chatType;
        this.chatId = chatId;
        // Only the type and id go into this bundle, so both unread fields keep their -1 defaults.
        getChatView().setBundle(bundle);
    }

    /**
     *
     * @param chatType                  聊天类型
     * @param chatId                    聊天Id
     * @param unreadCount               未读消息数
     * @param secondaryUnreadCount
     * @param msgLocationInfo           消息位置信息
     * @param isCloudMsgSearch
     * @param fromChatSearch
     * @param msgBody
     * @param isMessageChooser
     */
    public ChatSession(int chatType, long chatId, int unreadCount, int secondaryUnreadCount, MsgLocationInfo msgLocationInfo,
                       boolean isCloudMsgSearch, boolean fromChatSearch, String msgBody, boolean isMessageChooser) {
        fragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("chat_intent_type", chatType);
        bundle.putLong("chatUserImid", chatId);
        bundle.putInt("chat_unread_nums", unreadCount);
        // The location may be null; Bundle stores a null Parcelable without complaint.
        bundle.putParcelable("msg_location_info", msgLocationInfo);
        bundle.putBoolean("is_cloud_msg_search", isCloudMsgSearch);
        bundle.putString("msg_body", msgBody);
        bundle.putBoolean("from_chat_search", fromChatSearch);
        bundle.putBoolean("IS_MESSAGE_CHOOSER", isMessageChooser);
        this.chatType = chatType;
        this.chatId = chatId;
        this.unreadCount = unreadCount;
        this.secondaryUnreadCount = secondaryUnreadCount;
        this.msgLocationInfo = msgLocationInfo;
        getChatView().setBundle(bundle);
    }

    public Fragment getFragment() {
        return fragment;
    }

    public int getChatType() {
        return chatType;
    }

    public long getChatId() {
        return chatId;
    }

    public ChatView getChatView() {
        return (ChatView)fragment;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getSecondaryUnreadCount() {
        return secondaryUnreadCount;
    }

    public void setSecondaryUnreadCount(int secondaryUnreadCount) {
        this.secondaryUnreadCount = secondaryUnreadCount;
    }

    public MsgLocationInfo getMsgLocationInfo() {
        return msgLocationInfo;
    }

    /**
     * A null conversation clears the location and sets the unread count to 0, not -1. Otherwise, a
     * fresh MsgLocationInfo copies the at and receipt unread data, and its time comes from
     * getsMsgId2. The bundle already given to the fragment is left as it was.
     */
    public void updateMsgLocation(Conversation conversation) {
        if (conversation != null) {
            MsgLocationInfo msgLocationInfo = new MsgLocationInfo();
            msgLocationInfo.setAtUnreadCount(conversation.getAtUnreadCount());
            msgLocationInfo.setAtUnreadIds(conversation.getAtUnreadIds());
            msgLocationInfo.setReceiptUnreadCount(conversation.getReceiptUnreadCount());
            msgLocationInfo.setReceiptUnreadIds(conversation.getReceiptUnreadIds());
            msgLocationInfo.setTime(conversation.getsMsgId2());
            this.msgLocationInfo = msgLocationInfo;
            unreadCount = conversation.getUnreadCount();
        } else {
            this.msgLocationInfo = null;
            unreadCount = 0;
        }
    }

    /**
     * Compares against another session or a fragment. Any other object, including null, is
     * unequal.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof ChatSession) {
            return isSameChat((ChatSession)object);
        } else if (object instanceof ChatFragment) {
            return isSameChatFragment((ChatFragment)object);
        } else {
            return false;
        }
    }

    private boolean isSameChat(ChatSession chat) {
        boolean isSameChat;
        // The switch reads the other session's type. Types 1 and 4 match each other when the ids
        // agree; for example, (1, 42) equals (4, 42). Types 2, 6 and 7 need both the same type and
        // the same id. Any other type never matches, not even itself.
        switch (chat.getChatType()) {
            case 1:
            case 4:
                if ((chatType == 1 || chatType == 4)
                        && chatId == chat.getChatId()) {
                    isSameChat = true;
                } else {
                    isSameChat = false;
                }
                break;
            case 2:
            case 6:
            case 7:
                isSameChat = (chatType == chat.getChatType() && chatId == chat.getChatId());
                break;
            default:
                isSameChat = false;
                break;
        }

        return isSameChat;
    }

    private boolean isSameChatFragment(ChatFragment chatFragment) {
        boolean isSameChat;
        // This follows the same rules as isSameChat, reading the fragment's type and imid instead.
        switch (chatFragment.getChatType()) {
            case 1:
            case 4:
                if ((chatType == 1 || chatType == 4)
                        && chatId == chatFragment.getChatImid()) {
                    isSameChat = true;
                } else {
                    isSameChat = false;
                }
                break;
            case 2:
            case 6:
            case 7:
                isSameChat = (chatType == chatFragment.getChatType() && chatId == chatFragment.getChatImid());
                break;
            default:
                isSameChat = false;
                break;
        }

        return isSameChat;
    }
}
