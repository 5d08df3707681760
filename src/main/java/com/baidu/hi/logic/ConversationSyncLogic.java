package com.baidu.hi.logic;

import com.baidu.hi.conversation.builder.ConversationDbUtil;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;

import java.util.Collections;

/**
 * Keeps a conversation in step with what the user does in it on this device: a message sent, a
 * draft left, a chat moved up by a server time.
 */
public class ConversationSyncLogic {

    private static final String TAG = "ConversationSyncLogic";

    private static volatile ConversationSyncLogic instance;

    private ConversationSyncLogic() {
    }

    public static ConversationSyncLogic getInstance() {
        if (instance == null) {
            synchronized (ConversationSyncLogic.class) {
                if (instance == null) {
                    instance = new ConversationSyncLogic();
                }
            }
        }
        return instance;
    }

    /**
     * A message the user sent becomes its conversation's summary; the conversation's unread count
     * stays as it is.
     */
    public void processSendMessageSync(MessageChat message) {
        if (message == null) {
            return;
        }
        ConversationDbUtil builder = RecentConversationLogic.getInstance().buildFrom(Collections.singletonList(message));
        if (builder != null) {
            ConversationDBUtil.getInstance().saveBuilder(builder);
            UIEvent.getInstance().sendWithArg(RecentConversationLogic.EVENT_CONVERSATIONS_CHANGED, 0);
        }
    }

    /**
     * Moves the conversation (chatId, chatType) to the position of msgKeyOne (a message id; 0
     * keeps its place) and shows it again if it was hidden.
     */
    public void processRefreshConversationSync(long chatId, int chatType, long msgKeyOne) {
        ConversationDbUtil builder = ConversationDbUtil.create();
        ConversationDBUtil.getInstance().fillBuilderValue(chatId, chatType, new String[]{"_id", "msg_key_one"}, builder);
        builder.getValue().setType(chatType);
        builder.withMsgType(chatType).putMsgType().putType();
        if (chatType == 2 || chatType == 6) {
            builder.withGid(chatId).putGid();
        } else {
            builder.withOppositeUid(chatId).putOppositeUid();
        }
        if (msgKeyOne > builder.getValue().getMsgKeyOne()) {
            builder.withMsgKeyOne(msgKeyOne).putMsgKeyOne();
        }
        builder.withEffective(true).putEffective();
        ConversationDBUtil.getInstance().saveBuilder(builder);
        RecentConversationLogic.getInstance().processRefreshConversation(chatId, chatType);
    }

    /**
     * A server time (as a message id) for the conversation, which orders it in the list.
     */
    public void processTimestampSync(long chatId, int chatType, long baseMsgId) {
        LogUtil.d(TAG, "timestamp sync " + chatType + "/" + chatId);
        processRefreshConversationSync(chatId, chatType, baseMsgId);
    }

    /**
     * Stores the draft of the conversation (empty text and time 0 when there is none). notify
     * also reloads the list.
     */
    public boolean updateConversation(long chatId, int chatType, String draft, boolean isReceipt, long editTime, boolean notify) {
        boolean saved = ConversationDBUtil.getInstance().storeDraft(chatId, chatType, draft, isReceipt, editTime);
        if (notify) {
            UIEvent.getInstance().sendWithArg(RecentConversationLogic.EVENT_CONVERSATIONS_CHANGED, 0);
        }
        return saved;
    }
}
