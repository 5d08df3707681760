package com.baidu.hi.logic;

import com.baidu.hi.HiApplication;
import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.utils.AppBadgeHelper;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The list of recent conversations: each new message moves its conversation up with the message
 * as its summary and counts it as unread (unless that chat is open); the app badge shows the
 * unread total.
 */
public class RecentConversationLogic {

    private static final String TAG = "RecentConversationLogic";

    /**
     * The conversation list reloads its data on this event with arg1 RELOAD_LIST (2; 0 only
     * resumes the list's updates).
     */
    static final int EVENT_CONVERSATIONS_CHANGED = 53;
    static final int RELOAD_LIST = 2;

    /**
     * The conversation of the verification (system) messages: chat id 1, type 0.
     */
    static final long SYSTEM_CHAT_ID = 1L;

    private static volatile RecentConversationLogic instance;

    private RecentConversationLogic() {
    }

    public static RecentConversationLogic getInstance() {
        if (instance == null) {
            synchronized (RecentConversationLogic.class) {
                if (instance == null) {
                    instance = new RecentConversationLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Messages that arrived, by conversation (session key). Each conversation gets its newest
     * message as summary; incoming messages count as unread unless the chat is open. offline is
     * true for messages fetched after being away. Received packets are handled on several
     * threads, so one update runs at a time and a row keeps a newer summary than the messages'.
     * A group or topic chat keeps the sender of its newest message. The data of a single chat's
     * contact, or of a sender, who isn't known is asked from the server.
     */
    public synchronized void processConversationMessages(Map<String, List<MessageChat>> messagesBySession, boolean offline) {
        if (messagesBySession == null || messagesBySession.isEmpty()) {
            return;
        }
        List<ConversationDbUtil> builders = new ArrayList<>();
        for (List<MessageChat> messages : messagesBySession.values()) {
            ConversationDbUtil builder = buildFrom(messages);
            if (builder != null) {
                builders.add(builder);
            }
        }
        ConversationDBUtil.getInstance().batchSaveBuilders(builders);
        LogUtil.d(TAG, "conversations updated: " + builders.size() + (offline ? " (offline)" : ""));
        ConversationLogic.getInstance().refreshAssistantMessage();
    }

    ConversationDbUtil buildFrom(List<MessageChat> messages) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        MessageChat newest = null;
        int incoming = 0;
        for (MessageChat message : messages) {
            if (message == null) {
                continue;
            }
            if (newest == null || message.getMsgKeyOne() >= newest.getMsgKeyOne()) {
                newest = message;
            }
            if (!message.isInOut()) {
                incoming++;
            }
        }
        if (newest == null) {
            return null;
        }
        int chatType = newest.getMsgType();
        long chatId = chatType == 2 || chatType == 6 ? newest.getGroupId() : newest.getOppositeUid();
        ConversationDbUtil builder = ConversationDbUtil.create();
        ConversationDBUtil.getInstance().fillBuilderValue(chatId, chatType, new String[]{"_id", "unread_count", "msg_key_one"}, builder);
        boolean newer = newest.getMsgKeyOne() >= builder.getValue().getMsgKeyOne();
        int unread = builder.getValue().getUnreadCount();
        if (!MessageLogic.getInstance().isChatting(chatId, chatType)) {
            unread += incoming;
        }
        builder.getValue().setType(chatType);
        builder.getValue().setSentStatus(newest.getSentStatus());
        builder.putType().putSentStatus();
        if (chatType == 2 || chatType == 6) {
            builder.withGid(chatId).putGid();
            builder.getValue().updateGroupAssistantStatus(ConversationLogic.getInstance().getAssistantScheme(chatType, chatId));
            builder.putGroupAssistantStatus();
            if (newer) {
                builder.withOppositeUid(newest.getOppositeUid());
                if (!newest.isInOut() && ContactManager.getInstance().getFriend(newest.getOppositeUid()) == null) {
                    requestFriendDetail(newest.getOppositeUid());
                }
            }
        } else {
            builder.withOppositeUid(chatId).putOppositeUid();
            if (chatType == 1 && ContactManager.getInstance().getFriend(chatId) == null) {
                requestFriendDetail(chatId);
            }
        }
        if (newer) {
            builder.withMsgType(newest.getMsgSubType())
                    .withMsgBody(newest.getDisplayMsg()).putMsgBody()
                    .withMsgKeyOne(newest.getMsgKeyOne()).putMsgKeyOne();
        }
        builder.withUnreadCount(unread).putUnreadCount()
                .withEffective(true).putEffective();
        return builder;
    }

    /**
     * The conversation (chatId, chatType) changed elsewhere (read, deleted messages, new name):
     * the row of a single, group or topic chat shows its newest remaining message with its sender
     * (no text when none is left), and the list and the badge are brought up to date.
     */
    public void processRefreshConversation(long chatId, int chatType) {
        LogUtil.d(TAG, "refresh conversation " + chatType + "/" + chatId);
        ConversationDbUtil row = ConversationDbUtil.create();
        ConversationDBUtil.getInstance().fillBuilderValue(chatId, chatType, new String[]{"_id"}, row);
        if ((chatType == 1 || chatType == 2 || chatType == 6) && row.getValue().getId() > 0) {
            MessageChat newest = MessageOperationLogic.getInstance().getLastMessage(chatType, chatId);
            if (newest != null) {
                row.withMsgType(newest.getMsgSubType()).withMsgBody(newest.getDisplayMsg())
                        .withMsgKeyOne(newest.getMsgKeyOne());
                row.getValue().setSentStatus(newest.getSentStatus());
            } else {
                row.withMsgType(0).withMsgBody("");
                // no message: as a pinned chat's row without one is made (ConversationTopLogic)
                row.getValue().setSentStatus(1);
            }
            if (chatType != 1) {
                // the sender that a group's or topic's row names in front of its text
                row.withOppositeUid(newest == null ? 0 : newest.getOppositeUid());
            }
            ConversationDBUtil.getInstance().saveBuilder(row.putSentStatus());
        }
        ConversationLogic.getInstance().refreshAssistantMessage();
    }

    public void processRefreshConversation(Long chatId, int chatType) {
        if (chatId != null) {
            processRefreshConversation(chatId.longValue(), chatType);
        }
    }

    /**
     * A verification (system) message arrived; count is the number of unread ones.
     */
    public void onSysMessageReceived(SysMessage message, int count) {
        if (message == null) {
            return;
        }
        ConversationDbUtil builder = ConversationDbUtil.create();
        ConversationDBUtil.getInstance().fillBuilderValue(SYSTEM_CHAT_ID, 0, new String[]{"_id"}, builder);
        builder.withMsgType(0).putMsgType().putType()
                .withOppositeUid(SYSTEM_CHAT_ID).putOppositeUid()
                .withMsgBody(StringUtil.escapeXmlBasic(VerifyBoxLogic.getInstance().buildMessageText(message))).putMsgBody()
                .withMsgKeyOne(message.getBaseMsgId()).putMsgKeyOne()
                .withUnreadCount(count).putUnreadCount()
                .withEffective(true).putEffective();
        builder.getValue().setSentStatus(1);
        builder.putSentStatus();
        ConversationDBUtil.getInstance().saveBuilder(builder);
        refreshBadgeNum();
        UIEvent.getInstance().sendWithArg(EVENT_CONVERSATIONS_CHANGED, RELOAD_LIST);
    }

    /**
     * The unread total of the shown conversations, the group assistant's row (its chats' total)
     * included.
     */
    public int getUnreadBadgeNum() {
        int total = 0;
        List<Conversation> list = ConversationDBUtil.getInstance().getConversationList();
        if (list != null) {
            for (Conversation c : list) {
                total += Math.max(0, Math.max(c.getUnreadCount(), c.getMarkedUnreadCount()));
            }
        }
        return total;
    }

    /**
     * Shows the unread total on the app badge.
     */
    public void refreshBadgeNum() {
        if (HiApplication.context != null) {
            AppBadgeHelper.getInstance().setBadgeNum(HiApplication.context, getUnreadBadgeNum());
        }
    }

    /**
     * The sender of a message is unknown: his data is asked from the server.
     */
    public void requestFriendDetail(long imId) {
        ContactManager.getInstance().requestFriendDetail(imId);
    }
}
