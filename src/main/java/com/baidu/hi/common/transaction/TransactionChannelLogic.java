/*
 * Routes server responses and server events to registered listeners, which are kept in two lists
 * guarded by the class lock. dispatchResponse matches diff responses to MsgDiffCallback listeners
 * and verify responses to MsgSendProcessor listeners by sequence number. dispatchNotification
 * sends message-list state to every MessageListCallback. It sends upload events to the first
 * ActiveCenterConfig whose chat is the current chat and whose upload type is known. Both
 * dispatchers copy a list under the lock and call listeners outside it, so a listener may add or
 * remove listeners during a callback without disturbing the loop. One lazily created instance is
 * shared through getInstance.
 */
package com.baidu.hi.common.transaction;

import android.support.annotation.NonNull;

import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.VerifyCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MessagesGetDiffResponse;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.message.ActiveCenterConfig;
import com.baidu.hi.common.message.MessageListCallback;
import com.baidu.hi.common.message.MessageListState;
import com.baidu.hi.common.message.MsgDiffCallback;
import com.baidu.hi.common.message.MsgSendExtra;
import com.baidu.hi.common.message.MsgSendProcessor;
import com.baidu.hi.common.message.ResponseHandler;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 事务分发渠道
 *
 */
public class TransactionChannelLogic {

    /**
     * list to save listener
     */
    private final List<BaseCallback> responseListeners = new ArrayList<>();
    /**
     * These listeners serve dispatchNotification; like responseListeners, they are changed only
     * under the TransactionChannelLogic.class lock, which getInstance also takes.
     */
    private final List<TransactionEventListener> eventListeners = new ArrayList<>();

    /**
     * Add a listener to the response list.
     */
    public void addResponseListener(final BaseCallback baseItemCallback) {
        // Removing first keeps each listener in the list at most once, so adding it again moves it
        // to the end instead of making it fire twice. The nested call takes the same lock again,
        // which Java monitors allow because they are reentrant.
        synchronized (TransactionChannelLogic.class) {
            //1. remove if exist
            removeResponseListener(baseItemCallback);
            //2. add the listener
            responseListeners.add(baseItemCallback);
        }
        LogUtil.i("TransactionChannelLogic", "addResponseListener:" + baseItemCallback);
    }

    /**
     * Remove a listener from the response list.
     */
    public void removeResponseListener(final BaseCallback baseItemCallback) {
        //1. remove the callback
        synchronized (TransactionChannelLogic.class) {
            // contains is checked so that the log line appears only when something is actually
            // removed.
            if (responseListeners.contains(baseItemCallback)) {
                responseListeners.remove(baseItemCallback);
                LogUtil.i("TransactionChannelLogic", "removeResponseListener:" + baseItemCallback);
            }
        }
    }

    /**
     * Add a listener to the event list.
     */
    public void addEventListener(final TransactionEventListener baseItemCallback) {
        // Same remove-then-add step as addResponseListener, so each event listener also appears at
        // most once.
        synchronized (TransactionChannelLogic.class) {
            //1. remove if exist
            removeEventListener(baseItemCallback);
            //2. add the listener
            eventListeners.add(baseItemCallback);
        }
        LogUtil.i("TransactionChannelLogic", "addEventListener:" + baseItemCallback);
    }

    /**
     * Remove a listener from the event list.
     */
    public void removeEventListener(final TransactionEventListener baseItemCallback) {
        //1. remove the callback
        synchronized (TransactionChannelLogic.class) {
            if (eventListeners.contains(baseItemCallback)) {
                eventListeners.remove(baseItemCallback);
                LogUtil.i("TransactionChannelLogic", "removeEventListener:" + baseItemCallback);
            }
        }
    }

    /**
     * Empties both lists under one lock; a dispatch already running keeps iterating its own copy.
     */
    public void clearListeners() {
        synchronized (TransactionChannelLogic.class) {
            responseListeners.clear();
            eventListeners.clear();
        }
    }

    /**
     * volatile lets a thread that sees a non-null instance outside the lock also see it fully
     * constructed, which the double-checked getInstance relies on.
     */
    private static volatile TransactionChannelLogic instance;

    private TransactionChannelLogic() {
    }

    public static TransactionChannelLogic getInstance() {
        if (instance == null) {
            synchronized (TransactionChannelLogic.class) {
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited.
                if (instance == null) {
                    instance = new TransactionChannelLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 处理服务器返回命令
     *
     * @param response  响应数据
     * @param onRequest 请求数据
     */
    public void dispatchResponse(@NonNull BaseResponse response, ProtocolCommand onRequest) {
        //1. get it
        LogUtil.i("TransactionChannelLogic", "onReceivedMessage:" + response);

        //2. scan the list and dispatch
        if (responseListeners.size() > 0) {
            //2.1 copy to new list
            List<BaseCallback> copyList;
            // Copying under the lock and iterating the copy unlocked means listener code never
            // runs while holding the class lock that getInstance and the add and remove methods
            // also take.
            synchronized (TransactionChannelLogic.class) {
                copyList = new ArrayList<>(responseListeners);
            }

            //2.2 parse type
            if (response instanceof MessagesGetDiffResponse) {
                for (BaseCallback callback : copyList) {
                    if (callback instanceof MsgDiffCallback) {
                        MsgDiffCallback msgCallback = (MsgDiffCallback) callback;
                        // Only callbacks whose own sequence equals the response's seq, converted
                        // with intValue, receive it. For example, seq 42 reaches only a
                        // MsgDiffCallback whose getSeq is 42, and every such callback receives it.
                        if (msgCallback.getSeq() == response.seq.intValue()) {
                            //2.3 callback
                            msgCallback.onDiffResponse((MessagesGetDiffResponse) response);
                        }
                    }
                }
            } else if (response instanceof VerifyResponse) {
                // Verify responses go to MsgSendProcessor listeners whose getResultCode equals the
                // seq. Response types other than these two reach no listener.
                for (BaseCallback callback : copyList) {
                    if (callback instanceof MsgSendProcessor) {
                        MsgSendProcessor handler = (MsgSendProcessor) callback;
                        if (handler.getResultCode() == response.seq.intValue()) {
                            // The request command is cast to VerifyCommand when present; a null
                            // request is passed on as null.
                            handler.onResponse((VerifyResponse) response,
                                    onRequest != null ? (VerifyCommand) onRequest : null);
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理服务器事件
     *
     * @param notification 事件
     */
    public void dispatchNotification(@NonNull TransactionNotification notification) {
        //1. get it
        LogUtil.i("TransactionChannelLogic", "onReceiveNotify:" + notification);

        //2. scan the list and dispatch
        if (eventListeners.size() > 0) {
            //2.1 copy to new list
            List<TransactionEventListener> copyList;
            synchronized (TransactionChannelLogic.class) {
                copyList = new ArrayList<>(eventListeners);
            }

            //2.2 parse type
            if (notification instanceof MessageListState) {
                // Every MessageListCallback receives the state; unlike upload events, there is no
                // early return.
                for (TransactionEventListener callback : copyList) {
                    if (callback instanceof MessageListCallback) {
                        final MessageListCallback msgCallback = (MessageListCallback) callback;
                        MessageListState syncMessage = (MessageListState) notification;
                        //2.2.1 处理已收数据
                        if (syncMessage.getForwardList() != null) {
                            // Forwarded messages are delivered before onStateChanged, so a
                            // listener receives the message list before the state object that
                            // carried it.
                            msgCallback.onMessagesLoaded(syncMessage.getForwardList());
                        }
                        //2.2.2 处理sync参数
                        msgCallback.onStateChanged(syncMessage);
                    }
                }
            } else if (notification instanceof MsgSendExtra) {
                for (TransactionEventListener callback : copyList) {
                    if (callback instanceof ActiveCenterConfig) {
                        final ActiveCenterConfig msgCallback = (ActiveCenterConfig)
                                callback;
                        // The current chat id and type are read from MessageLogic for each
                        // listener, not taken from the notification.
                        long dstId = MessageLogic.getInstance().getCurrentChatId();
                        int dstType = MessageLogic.getInstance().getCurrentChatType();
                        MsgSendExtra msgSend = (MsgSendExtra) notification;
                        long chatId = msgCallback.getChatId();
                        int chatType = msgCallback.getChatType();
                        // A listener handles the event only if both its chat id and its type equal
                        // the current chat's. For example, current chat 1001 of type 2 skips a
                        // listener registered for 1001 of type 1.
                        if (dstId == chatId
                                && dstType == chatType) {
                            //2.2.3 处理消息上传状态变更
                            switch (msgSend.getUploadType()) {
                                // Upload types 1 to 5 each map to one send method, and each case
                                // returns at once, so at most one listener handles an upload
                                // event.
                                case 1: {
                                    msgCallback.sendSingleImageMessage(msgSend);
                                    return;
                                }
                                case 2: {
                                    msgCallback.sendMultiImageMessage(msgSend);
                                    return;
                                }
                                case 3: {
                                    msgCallback.sendMultiFileMessage(msgSend);
                                    return;
                                }
                                case 4: {
                                    msgCallback.sendTodoMessage(msgSend);
                                    return;
                                }
                                case 5: {
                                    msgCallback.sendVideoMessage(msgSend);
                                    return;
                                }
                                default:
                                    // An unknown upload type skips the log line below and moves on
                                    // to the next listener.
                                    continue;
                            }
                        }
                        // This is reached only when the listener's chat does not match the current
                        // chat; the loop then tries the next listener.
                        LogUtil.e("TransactionChannelLogic", "Debug:can not send msg to others.");
                    }
                }
            }
        }
    }
}
