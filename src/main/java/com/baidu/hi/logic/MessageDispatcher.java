/*
 * Splits a batch of received chat messages into new and already-known ones, stores them, and
 * passes the new ones on to conversations, listeners, acknowledgements and to-do dialogs.
 * dispatchMessages finds the MessageChat objects for each ChatMessage in msgCache, removes
 * duplicates through MessageKeyCache, and sorts them by storage table: bucket 1 for
 * person-to-person and other types, 2 for msgType 2, 3 for msgType 6. Known messages get their
 * keys updated and new ones are inserted and given their database ids. The new messages, grouped
 * by session key, then drive conversation updates, per-session notifications, employee queries,
 * receipts and to-do dialogs.
 */
package com.baidu.hi.logic;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.MsgAckCommand;
import com.baidu.hi.common.message.MessageListState;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.eapp.logic.EnterpriseCloudLogic;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.message.MessageKeyCache;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.ToDoDialogEntry;
import com.baidu.hi.task.views.v2.config.TaskConfigFactory;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.MessageBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no fields; every collection used for a batch is local to dispatchMessages.
 */
class MessageDispatcher {


    /**
     * Order matters: deduplication comes before any database write, updates come before inserts,
     * and ids are written back before the session maps are used. The returned list holds only the
     * ids of inserted messages, in bucket order 1, 2, 3. needUpdate gates the recent-conversation
     * update, and isOfflineTrans is only passed through to it.
     */
    List<String> dispatchMessages(List<ChatMessage> messages, SparseArray<List<MessageChat>> msgCache,
                                  boolean needUpdate, boolean isOfflineTrans) {
        List<String> keyList = new ArrayList<>();
        SparseArray<List<MessageChat>> addMsgListByType = new SparseArray<>();
        SparseArray<List<MessageChat>> updateMsgListByType = new SparseArray<>();
        Map<String, List<MessageChat>> sessionMessageMap = new HashMap<>();
        HashMap<String, List<MessageChat>> toDoMessageMap = new HashMap<>();
        SparseArray<List<MessageChat>> addExtraMsgListByType = new SparseArray<>();
        Map<String, List<MessageChat>> extraMsgMapBySession = new HashMap<>();
        //划分组装消息
        for (ChatMessage chatMessage : messages) {
            // Null entries and entries whose flags have the lowest bit set are skipped. The
            // matching MessageChat list is found by the ChatMessage's hashCode, and a missing or
            // empty list adds nothing.
            if (chatMessage != null && !isFlagged(chatMessage.flags)) {
                List<MessageChat> tmpMessageList = msgCache.get(chatMessage.hashCode());
                if (tmpMessageList != null && tmpMessageList.size() > 0) {
                    for (MessageChat message : tmpMessageList) {
                        if (message != null) {
                            long opUid = 0;
                            // The id paired with the session key for deduplication: the group id
                            // for types 2 and 6, the opposite uid for every other type.
                            switch (message.getMsgType()) {
                                case 2:
                                    //群聊用Groupid做组装判断条件
                                    opUid = message.getGroupId();
                                    break;
                                case 6:
                                    opUid = message.getGroupId();
                                    break;
                                default:
                                    //其余用OppositeUid做组装判断条件
                                    opUid = message.getOppositeUid();
                                    break;
                            }
                            //单独验重
                            if (!MessageKeyCache.getInstance().addMessageKey(message.buildSessionKey(),
                                    message.getMsgType(), opUid)) {
                                //已存在的消息，按类型划分为待更新
                                switch (message.getMsgType()) {
                                    // A false result from addMessageKey means the key was already
                                    // cached. Such messages only go to the update bucket and take
                                    // no further part in this call, including notifications and
                                    // acknowledgements.
                                    case 2:
                                        addToTypeList(updateMsgListByType, message, 2);
                                        break;
                                    case 6:
                                        addToTypeList(updateMsgListByType, message, 3);
                                        break;
                                    default:
                                        addToTypeList(updateMsgListByType, message, 1);
                                        break;
                                }
                            } else { //否则就是新增消息
                                // A new message goes to its bucket and to the session map under
                                // getSessionKey(). One with a non-null extra is also tracked
                                // separately, so its table can remove booth cards and its session
                                // can load it into the forward list.
                                switch (message.getMsgType()) {
                                    case 2:
                                        addToTypeList(addMsgListByType, message, 2);
                                        addToGroupMap(sessionMessageMap, message, message.getSessionKey());
                                        if (message.extra != null) {
                                            addToTypeList(addExtraMsgListByType, message, 2);
                                            addToGroupMap(extraMsgMapBySession, message, message.getSessionKey());
                                        }
                                        break;
                                    case 6:
                                        addToTypeList(addMsgListByType, message, 3);
                                        addToGroupMap(sessionMessageMap, message, message.getSessionKey());
                                        if (message.extra != null) {
                                            addToTypeList(addExtraMsgListByType, message, 3);
                                            addToGroupMap(extraMsgMapBySession, message, message.getSessionKey());
                                        }
                                        break;
                                    default:
                                        addToTypeList(addMsgListByType, message, 1);
                                        addToGroupMap(sessionMessageMap, message, message.getSessionKey());
                                        // Only messages outside types 2 and 6 with content type 74
                                        // are collected for to-do dialogs.
                                        if (message.getContentType() == 74) {
                                            addToGroupMap(toDoMessageMap, message, message.getSessionKey());
                                        }
                                        if (message.extra != null) {
                                            addToTypeList(addExtraMsgListByType, message, 1);
                                            addToGroupMap(extraMsgMapBySession, message, message.getSessionKey());
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
        //更新已存在消息的key
        List<MessageChat> p2pMessages = new ArrayList<>();
        List<MessageChat> groupMessages = new ArrayList<>();
        List<MessageChat> topicMsgs = new ArrayList<>();
        // Flattens the update buckets into one list per table; addToTypeList is only ever called
        // with keys 1, 2 or 3, so the default case takes nothing.
        for (int index = 0; index < updateMsgListByType.size(); index++) {
            int key = updateMsgListByType.keyAt(index);
            switch (key) {
                case 1:
                    p2pMessages.addAll(updateMsgListByType.get(key));
                    break;
                case 2:
                    groupMessages.addAll(updateMsgListByType.get(key));
                    break;
                case 3:
                    topicMsgs.addAll(updateMsgListByType.get(key));
                    break;
                default:
                    break;
            }
        }

        // Any of these helpers may be null, and that table's updates and inserts are then skipped.
        // Those messages are already in the session maps, so they still reach the steps below.
        MessageDBUtil mssDB = MessageDBUtil.getInstance();
        GroupMessageDBUtil groupDB = GroupMessageDBUtil.getInstance();
        TopicMessageDBUtil topicDB = TopicMessageDBUtil.getInstance();

        if (p2pMessages.size() > 0 && mssDB != null) {
            mssDB.batchUpdateMsgKey(p2pMessages);
        }
        if (groupMessages.size() > 0 && groupDB != null) {
            groupDB.batchUpdateMsgKey(groupMessages);
        }
        if (topicMsgs.size() > 0 && topicDB != null) {
            topicDB.batchUpdateMsgKey(topicMsgs);
        }
        //插入新消息并回写id
        List<Long> ids = new ArrayList<>();
        // SparseArray keys iterate ascending, so ids are collected in the order 1, 2, 3. The
        // write-back relies on insertForIds returning ids aligned one-to-one with addMsgs in
        // order.
        for (int index = 0; index < addMsgListByType.size(); index++) {
            int key = addMsgListByType.keyAt(index);
            if (1 == key && mssDB != null) {
                List<MessageChat> addMsgs = addMsgListByType.get(key);
                if (addMsgs != null) {
                    // ids are written back by position: with ids [101, 102] for two messages, the
                    // first gets 101 and the second 102. If fewer ids come back, the remaining
                    // messages keep their earlier id and are left out of the returned list.
                    List<Long> tmpIds = mssDB.insertForIds(addMsgs);
                    if (tmpIds != null && tmpIds.size() > 0) {
                        ids.addAll(tmpIds);
                        for (int idIndex = 0; idIndex < tmpIds.size(); idIndex++) {
                            addMsgs.get(idIndex).setMsgId(tmpIds.get(idIndex));
                        }
                    }
                    // Extra messages go to removeBoothCards only after the insert, and only when
                    // this bucket had new messages.
                    List<MessageChat> extraMsges = addExtraMsgListByType.get(key);
                    if (extraMsges != null && extraMsges.size() != 0) {
                        mssDB.removeBoothCards(extraMsges);
                    }
                }
            } else if (2 == key && groupDB != null) {
                List<MessageChat> addMsgs = addMsgListByType.get(key);
                if (addMsgs != null) {
                    List<Long> tmpIds = groupDB.insertForIds(addMsgs);
                    if (tmpIds != null && tmpIds.size() > 0) {
                        ids.addAll(tmpIds);
                        for (int idIndex = 0; idIndex < tmpIds.size(); idIndex++) {
                            addMsgs.get(idIndex).setMsgId(tmpIds.get(idIndex));
                        }
                    }
                    List<MessageChat> extraMsges = addExtraMsgListByType.get(key);
                    if (extraMsges != null && extraMsges.size() != 0) {
                        groupDB.removeBoothCards(extraMsges);
                    }
                }

            } else if (3 == key && topicDB != null) {
                List<MessageChat> addMsgs = addMsgListByType.get(key);
                if (addMsgs != null) {
                    List<Long> tmpIds = topicDB.insertForIds(addMsgs);
                    if (tmpIds != null && tmpIds.size() > 0) {
                        ids.addAll(tmpIds);
                        for (int idIndex = 0; idIndex < tmpIds.size(); idIndex++) {
                            addMsgs.get(idIndex).setMsgId(tmpIds.get(idIndex));
                        }
                    }
                    List<MessageChat> extraMsges = addExtraMsgListByType.get(key);
                    if (extraMsges != null && extraMsges.size() != 0) {
                        topicDB.removeBoothCards(extraMsges);
                    }
                }
            }
        }


        // Called on every batch, even when no message carried an extra, so the map may be empty.
        EnterpriseCloudLogic.getInstance().addPendingDeleteChats(extraMsgMapBySession);

        if (needUpdate) {
            RecentConversationLogic.getInstance().processConversationMessages(sessionMessageMap, isOfflineTrans);
        }

        Set<Long> employeeIds = new HashSet<>();
        List<MessageChat> messageChatList = new ArrayList<>();
        // For each session, the new messages replace the list state's contents, extras are loaded
        // as its forward list, and the state is dispatched. Sessions with an empty key are
        // skipped.
        if(sessionMessageMap.size() > 0) {
            for (String sessionkey : sessionMessageMap.keySet()) {
                if (!TextUtils.isEmpty(sessionkey)) {
                    List<MessageChat> messages_unit = sessionMessageMap.get(sessionkey);
                    if (messages_unit != null && messages_unit.size() > 0) {
                        MessageListState sessionState = new MessageListState();
                        sessionState.replaceMessages(messages_unit, false);
                        //附加扩展消息
                        List<MessageChat> extraMsges = extraMsgMapBySession.get(sessionkey);
                        if ( extraMsges != null && extraMsges.size() != 0) {
                            sessionState.loadForwardList(extraMsges);
                        }
                        TransactionChannelLogic.getInstance().dispatchNotification(sessionState);
                        // Senders of group and topic messages are gathered for one employee query
                        // after the loop; the set drops senders repeated across sessions.
                        for (MessageChat chat : messages_unit) {
                            switch (chat.getMsgType()) {
                                case 2:
                                    employeeIds.add(chat.getOppositeUid());
                                    break;
                                case 6:
                                    employeeIds.add(chat.getOppositeUid());
                                    break;
                                default:
                                    break;
                            }
                            // 加入消息确认列表
                            if (chat.sendState == 0 && chat.receiptMode % 2 != 1 ||
                                    chat.getMsgType() != 1 && chat.getMsgType() != 4) {
                                continue;
                            }
                            // Because && binds tighter than ||, a message is acknowledged only
                            // when its type is 1 or 4 and either sendState is not 0 or receiptMode
                            // % 2 equals 1. For example, type 1 with sendState 0 and receiptMode 3
                            // is acknowledged, but with receiptMode 2 it is not.
                            messageChatList.add(chat);
                        }
                    }
                }
            }
        }

        // Skipped when the batch held no new group or topic messages.
        if (employeeIds.size() > 0) {
            // 查询员工信息
            EmployeeLogic.getInstance().queryEmployees(employeeIds, false, false);
        }
        // All collected messages share one acknowledgement command, built with the current
        // account's id.
        if (!messageChatList.isEmpty()) {
            MsgAckCommand cmd = new MsgAckCommand(messageChatList, AccountUtil.getInstance().getImid());
            NetManager.getInstance().sendCommand(cmd);
        }

        // Only ids from inserts are returned, as decimal strings; messages that were already known
        // add nothing.
        for (Long id : ids) {
            keyList.add(Long.toString(id));
        }

        // 添加待办通知
        showToDoDialogs(toDoMessageMap);

        return keyList;
    }

    /**
     * 显示待办事项弹窗
     *
     * @param messageMap 消息集合
     */
    private void showToDoDialogs(@NonNull Map<String, List<MessageChat>> messageMap) {
        // Each session's to-do entries are collected and posted as one UI event; sessions with an
        // empty key are skipped.
        if (!messageMap.isEmpty()) {
            for (String key : messageMap.keySet()) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                List<MessageChat> messageList = messageMap.get(key);
                // A null or empty list ends the method, so later sessions are not visited; lists
                // built by addToGroupMap always hold at least one message.
                if (messageList == null || messageList.size() <= 0) {
                    return;
                }
                List<ToDoDialogEntry> toDoDialogEntries = new ArrayList<>();
                for (int i = 0; i < messageList.size(); i++) {
                    MessageChat message = messageList.get(i);
                    //组装数据
                    ToDoDialogEntry entry = MessageBox.parseToDoDialogEntry(message);
                    if (entry != null) {//组装数据
                        // While task config is enabled, every parsed entry with a count of 0 or
                        // more updates the task count cache, even when that entry is not added to
                        // the dialog list.
                        if (TaskConfigFactory.getInstance().isEnabled()) {
                            //缓存
                            if (entry.getCount() >= 0) {
                                OATaskLogic.getInstance().getTaskCountCache().setCount(entry.getCount());
                            }
                        }
                        // Only entries from content type 74 messages that ask for a notification
                        // go into the dialog list.
                        if (message.getContentType() == 74
                                && message.isNeedNotification()) {
                            toDoDialogEntries.add(entry);
                        }
                    }
                }
                //当前界面在后台时，弹窗不弹
                if (toDoDialogEntries.size() > 0) {
                    // In the foreground the entries are sent as a UI event and the loop moves on.
                    // In the background the method returns, so no later session posts an event
                    // either.
                    if (!CommonUtils.isRunningOnBackground(HiApplication.context)) {
                        UIEvent.getInstance().sendWithObject(16407,
                                toDoDialogEntries);
                        continue;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Get-or-create: appends to the list stored under the key and creates it on first use.
     * Messages keep their arrival order within each session.
     */
    private void addToGroupMap(Map<String, List<MessageChat>> map, MessageChat message, String key) {
        List<MessageChat> messageChats = map.get(key);
        if (messageChats == null) {
            messageChats = new ArrayList<>();
        }
        messageChats.add(message);
        map.put(key, messageChats);
    }

    /**
     * Same get-or-create pattern on a SparseArray keyed by bucket 1, 2 or 3. Messages keep their
     * arrival order within a bucket, which the id write-back relies on.
     */
    private void addToTypeList(SparseArray<List<MessageChat>> array, MessageChat message, int key) {
        List<MessageChat> messageChats = array.get(key);
        if (messageChats == null) {
            messageChats = new ArrayList<>();
        }
        messageChats.add(message);
        array.put(key, messageChats);
    }

    /**
     * True when bit 0 is set: flags 1 or 3 are flagged, while 0 or 2 are not.
     */
    private boolean isFlagged(int value) {
        return (value & 1) == 1;
    }


}
