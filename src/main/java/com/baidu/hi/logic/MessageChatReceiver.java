package com.baidu.hi.logic;

import android.util.SparseArray;

import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Takes the chat messages that arrive from the server: each is parsed into its parts
 * (MessageChatConvertor), then stored and published per conversation (MessageDispatcher); the new
 * ones go to the notifier (NotificationLogic.updateContacts).
 */
public class MessageChatReceiver {

    private static final String TAG = "MessageChatReceiver";

    private final MessageChatConvertor convertor = new MessageChatConvertor();
    private final MessageDispatcher dispatcher = new MessageDispatcher();

    /**
     * One message notified by the server, stored and published at once.
     */
    public void dispatch(ChatMessage message) {
        if (message == null) {
            return;
        }
        receiveMessages(Collections.singletonList(message), false);
    }

    /**
     * Parses and stores messages. fromCache marks messages fetched as offline messages. Returns
     * the ids of the rows added; a message that can't be parsed adds none.
     */
    public List<String> receiveMessages(List<ChatMessage> messages, boolean fromCache) {
        if (messages == null || messages.isEmpty()) {
            return new ArrayList<>();
        }
        SparseArray<List<MessageChat>> parsed = new SparseArray<>();
        for (ChatMessage message : messages) {
            if (message == null) {
                continue;
            }
            try {
                parsed.put(message.hashCode(), convertor.convertMessages(message));
            } catch (Exception e) {
                LogUtil.e(TAG, "message could not be parsed", e);
            }
        }
        List<String> ids = dispatcher.dispatchMessages(messages, parsed, true, fromCache);
        // the new messages (given their row ids when stored) go to the notifier, which decides
        // for each whether it is shown
        List<MessageChat> added = new ArrayList<>();
        for (ChatMessage message : messages) {
            List<MessageChat> parts = message == null ? null : parsed.get(message.hashCode());
            if (parts != null) {
                for (MessageChat part : parts) {
                    if (part != null && part.getMsgId() > 0) {
                        added.add(part);
                    }
                }
            }
        }
        NotificationLogic.getInstance().updateContacts(added);
        return ids;
    }

    /**
     * Messages the server read back (a page of a chat's history, the latest messages of the
     * chats): each part takes its message's s_msgid2. A part already stored in its chat (its
     * msg_key_one, sent or received here) gives it to the stored row and is not stored again; the
     * others are stored. Only the boundary messages (isBoundary) update their chat's row.
     */
    public List<String> buildMessageIds(List<ChatMessage> messages, boolean isBoundary) {
        if (messages == null || messages.isEmpty()) {
            return new ArrayList<>();
        }
        SparseArray<List<MessageChat>> parsed = new SparseArray<>();
        for (ChatMessage message : messages) {
            if (message == null) {
                continue;
            }
            try {
                List<MessageChat> unstored = new ArrayList<>();
                for (MessageChat part : convertor.convertMessages(message)) {
                    part.setSecondaryMsgId(message.serverMsgId2);
                    MessageChat stored = MessageOperationLogic.getInstance().findMessage(part.getMsgKeyOne(), part.getMsgType(),
                            part.isGroupMessage() ? part.getGroupId() : part.getOppositeUid());
                    if (stored == null) {
                        unstored.add(part);
                    } else if (stored.getsMsgId2() != message.serverMsgId2) {
                        switch (part.getMsgType()) {
                            case 2:
                                GroupMessageDBUtil.getInstance().updateSMsgId2(stored.getMsgId(), message.serverMsgId2);
                                break;
                            case 6:
                                TopicMessageDBUtil.getInstance().updateSMsgId2(stored.getMsgId(), message.serverMsgId2);
                                break;
                            default:
                                MessageDBUtil.getInstance().updateSMsgId2(stored.getMsgId(), message.serverMsgId2);
                                break;
                        }
                    }
                }
                parsed.put(message.hashCode(), unstored);
            } catch (Exception e) {
                LogUtil.e(TAG, "message could not be parsed", e);
            }
        }
        return dispatcher.dispatchMessages(messages, parsed, isBoundary, false);
    }

    /**
     * Like receiveMessages, on a pool thread. The row ids are not known when this returns, so the
     * list is empty.
     */
    public List<String> receiveMessagesAsync(final List<ChatMessage> messages, final boolean fromCache) {
        final List<ChatMessage> copy = messages == null ? new ArrayList<ChatMessage>() : new ArrayList<>(messages);
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                receiveMessages(copy, fromCache);
            }
        });
        return new ArrayList<>();
    }

    /**
     * The parts of the messages as MessageChat, without storing them (for summaries and search
     * results).
     */
    public List<MessageChat> convertNotifications(List<ChatMessage> messages) {
        List<MessageChat> result = new ArrayList<>();
        if (messages == null) {
            return result;
        }
        for (ChatMessage message : messages) {
            try {
                result.addAll(convertor.convertMessages(message));
            } catch (Exception e) {
                LogUtil.e(TAG, "message could not be parsed", e);
            }
        }
        return result;
    }
}
