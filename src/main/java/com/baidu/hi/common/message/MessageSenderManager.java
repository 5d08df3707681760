/*
 * Routes outgoing messages into transactions run on a shared thread pool, and tracks each running
 * transaction so it can be cancelled later. Each send method wraps the message or messages in a
 * transaction type and registers it in messageMap under its hashCode, then hands it to the runner.
 * The stored listener is attached only when the message's receiver and chat type match the pair
 * set by setChat. So setChat and sendCustomMessage must come before sending for callbacks to reach
 * that listener, and release clears this state. finishAllTransactions cancels everything in the
 * map, working through a snapshot.
 */
package com.baidu.hi.common.message;

import android.annotation.SuppressLint;

import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.transaction.BaseTransaction;
import com.baidu.hi.task2.UiTaskRunner;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息发送管理器
 */
public class MessageSenderManager implements MessageSenderView {

    /**
     * Receiver and chat type of the chat set by setChat; a transaction gets the listener only when
     * its message matches both.
     */
    private long lastReceiverId;
    private int lastChatType;
    private final UiTaskRunner sender;
    private MsgSendListener listener;

    private MessageSenderManager(UiTaskRunner sender) {
        this.sender = sender;
    }

    /**
     * Lazily created singleton; volatile so that the double-checked lock in getInstance publishes
     * a fully built instance to other threads.
     */
    private static volatile MessageSenderManager instance = null;

    public static MessageSenderManager getInstance() {
        if (null == instance) {
            synchronized (MessageSenderManager.class) {
                if (null == instance) {
                    instance = new MessageSenderManager(ThreadPoolManager.getInstance());
                }
            }
        }
        return instance;
    }

    @Override
    public void setChat(long id, int chatType) {
        lastReceiverId = id;
        lastChatType = chatType;
    }

    @Override
    public void sendCustomMessage(MsgSendListener msgSendAdapter) {
        // Only stores the listener and sends nothing here; it is attached to later transactions
        // whose message matches the current chat.
        listener = msgSendAdapter;
    }

    @Override
    public void release() {
        lastReceiverId = 0;
        // After release the listener is null, so transactions created later get no listener even
        // if their message matches.
        lastChatType = -1;
        listener = null;
    }

    //所有要发送的消息(正在发送的消息)
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, BaseTransaction> messageMap = Collections.synchronizedMap(new HashMap<Integer, BaseTransaction>());

    /**
     * Keys are transaction hashCodes, the same value finishAllTransactions later uses to remove
     * them; the map is static and synchronized, so single puts and removes from any thread are
     * atomic.
     */
    private void putTransaction(int msgClientId, BaseTransaction transaction) {
        messageMap.put(msgClientId, transaction);
    }

    /**
     * Package-visible so other code in this package can drop a transaction; removing an absent key
     * does nothing.
     */
    void removeTransaction(int msgClientId) {
        messageMap.remove(msgClientId);
    }

    private List<BaseTransaction> snapshotTransactions() {
        List<BaseTransaction> list = new ArrayList<>();
        // Iterating a Collections.synchronizedMap must hold its lock; copying into a list lets
        // callers cancel and remove without holding it and without a concurrent-modification
        // failure.
        synchronized (messageMap) {
            for (Map.Entry<Integer, BaseTransaction> entry : messageMap.entrySet()) {
                BaseTransaction transaction = entry.getValue();
                if (transaction != null) {
                    list.add(transaction);
                }
            }
        }
        return list;
    }

    /**
     * 终止所有正在发送的消息处理
     */
    public void finishAllTransactions(boolean finishImmediate) {
        List<BaseTransaction> list = snapshotTransactions();
        for (BaseTransaction transaction : list) {
            if (transaction != null) {
                //标记为已取消
                transaction.setCancelled(true);
                LogUtil.i("MsgSenderManager", "WAITFINISH::等待结束: " + transaction.hashCode());
                // Without finishImmediate the transaction is only flagged as cancelled; either way
                // it is dropped from the map right away.
                if (finishImmediate) {
                    transaction.cancelTransaction();
                }
                LogUtil.i("MsgSenderManager", "WAITFINISH::已结束: " + transaction.hashCode());
                removeTransaction(transaction.hashCode());
            }
        }
        LogUtil.i("MsgSenderManager", "WAITFINISH::cancelAllTransaction.");
    }

    //以重试方式发送消息
    @Override
    public void sendUnitMessage(BaseMessage baseMessage) {
        // Marks the message with send mode 2 instead of the default 1 before the retrying
        // transaction takes it.
        baseMessage.setSendMode(2);
        final long receiverId = baseMessage.getReceiverId();
        final int chatType = baseMessage.getChatType();

        MsgRetryTransaction transaction;
        transaction = new MsgRetryTransaction();
        transaction.setMessage(baseMessage);
        if (receiverId == lastReceiverId && chatType == lastChatType) {
            transaction.setListener(listener);
        }
        putTransaction(transaction.hashCode(), transaction);
        sender.execute(transaction);
    }

    //发送单条消息
    @Override
    public void sendSingleUnit(BaseMessage baseMessage) {
        final long receiverId = baseMessage.getReceiverId();
        final int chatType = baseMessage.getChatType();

        TempMsgSenderTransaction transaction;
        transaction = new TempMsgSenderTransaction();
        transaction.setMessage(baseMessage);
        if (receiverId == lastReceiverId && chatType == lastChatType) {
            transaction.setListener(listener);
        }
        putTransaction(transaction.hashCode(), transaction);
        sender.execute(transaction);
    }

    @Override
    public void sendAndStore(BaseMessage baseMessage) {
        final long receiverId = baseMessage.getReceiverId();
        final int chatType = baseMessage.getChatType();

        MsgSenderTransaction transaction;
        transaction = new MsgSenderTransaction();
        transaction.setMessage(baseMessage);
        if (receiverId == lastReceiverId && chatType == lastChatType) {
            transaction.setListener(listener);
        }
        putTransaction(transaction.hashCode(), transaction);
        sender.execute(transaction);
    }

    //批量发送消息
    @Override
    public void sendBatch(List<BaseMessage> baseMessage) {
        // A null or empty list only logs an error; no transaction is created.
        if (baseMessage == null || baseMessage.size() == 0) {
            LogUtil.e("MsgSenderManager", "sendMultiMessage messages not found.");
        } else {
            // The whole batch takes its listener decision from the first message's receiver and
            // chat type alone.
            final BaseMessage one = baseMessage.get(0);
            final long receiverId = one.getReceiverId();
            final int chatType = one.getChatType();

            MultiMsgSenderTransaction transaction;
            transaction = new MultiMsgSenderTransaction();
            transaction.addMessages(baseMessage);
            if (receiverId == lastReceiverId && chatType == lastChatType) {
                transaction.setListener(listener);
            } 
            putTransaction(transaction.hashCode(), transaction);
            sender.execute(transaction);
        }
    }

    /**
     * Unlike the other send paths, no listener is ever attached here, whatever setChat holds.
     */
    public void sendMultiMessageAuto(List<BaseMessage> messages) {
        if (messages == null || messages.size() == 0) {
            LogUtil.e("MsgSenderManager", "sendMultiMessageAuto messages not found.");
        } else {
            LogUtil.i("MsgSenderManager", "sendMultiMessageAuto messages. " + messages.size());
            AutoMultiMessage transaction;
            transaction = new AutoMultiMessage();
            transaction.addMessages(messages);
            putTransaction(transaction.hashCode(), transaction);
            sender.execute(transaction);
        }
    }
}
