/*
 * Receives message-list events through the TransactionChannelLogic listener registry and passes
 * the messages that belong to the chat set by setChatInfo to the callback. Messages from other
 * chats go out through a separate callback method. onStateChanged sorts each event by source type:
 * type 1 feeds the received path, and type 2 feeds the send path. It parses rich content on each
 * message it keeps before dispatching it. Between pause and resume, current-chat received and send
 * lists are held in two pending lists instead of being delivered; resume drains both and
 * dispatches received messages first. init registers the processor and unregister removes it.
 */
package com.baidu.hi.common.message;

import android.support.annotation.NonNull;

import com.baidu.hi.HiApplication;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.Topic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.TopicLogic;
import com.baidu.hi.common.transaction.TransactionChannelLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 接收消息事件并分发给当前聊天页面。
 */
public class MsgReceiveProcessor implements MessageListCallback {

    /**
     * May be null; every delivery path checks it and drops the messages, so a null callback makes
     * the processor silently discard everything.
     */
    private final AudioRecordListener callback;

    /**
     * Read only by matchesCurrentChat. While chatType is still 0 no message matches, because every
     * matching branch needs chatType to be 1, 2, 4, 6 or 7.
     */
    private long chatId;

    private int chatType;

    /**
     * Read and written only inside the class-wide lock, together with the pending lists, so
     * checking the flag and appending to a list happen as one step.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Current-chat received messages held while paused, kept in arrival order and emptied by
     * resume.
     */
    private final List<ChatInformation> pendingReceiveMsgs = new ArrayList<>();

    /**
     * Send-path messages held while paused, kept in arrival order and emptied by resume.
     */
    private final List<ChatInformation> pendingSendMsgs = new ArrayList<>();

    public MsgReceiveProcessor(AudioRecordListener callback) {
        this.callback = callback;
    }

    /**
     * 设置聊天页面参数
     *
     * @param chatId   chatId
     * @param chatType chatType
     */
    public void setChatInfo(long chatId, int chatType) {
        // Changing the chat does not filter messages already queued while paused; resume delivers
        // them even if they matched the previous chat.
        this.chatId = chatId;
        this.chatType = chatType;
    }

    /**
     * 添加事件监听
     */
    public void init() {
        // Registers this instance with the shared TransactionChannelLogic so its
        // MessageListCallback methods can receive events; unregister removes the same instance.
        TransactionChannelLogic.getInstance().addEventListener(this);
    }

    /**
     * 移除事件监听
     */
    public void unregister() {
        TransactionChannelLogic.getInstance().removeEventListener(this);
    }

    /**
     * 判断消息是否属于当前聊天会话。
     *
     * @param chatInformation chatInformation
     * @return 是否属于当前会话
     */
    private boolean matchesCurrentChat(ChatInformation chatInformation) {
        // Types 1 and 4 form one family: either message type matches a chat opened as type 1 or 4
        // when the opposite uid equals chatId. Types 2 and 6 need an exact type match and compare
        // the opposite owner, while type 7 needs an exact match and compares the opposite uid. Any
        // other type never matches. Example: with chatType 4 and chatId 100, a type-1 message with
        // opposite uid 100 matches, but a type-2 message with opposite owner 100 does not.
        boolean flag = false;
        int msgType = chatInformation.getMsgType();
        switch (msgType) {
            case 1:
            case 4:
                if (((chatType == 1) || (chatType == 4))
                        && (chatId == chatInformation.getOppositeUid())) {
                    flag = true;
                }
                break;
            case 2:
            case 6:
                if ((chatType == msgType) && (chatId == chatInformation.getOppositeOwner())) {
                    flag = true;
                }
                break;
            case 7:
                if ((chatType == msgType) && (chatId == chatInformation.getOppositeUid())) {
                    flag = true;
                }
                break;
            default:
                break;
        }
        return flag;
    }

    @Override
    public void onStateChanged(MessageListState messageListState) {
        // Null states and states reporting an empty list are dropped before the source type or
        // list is read.
        if (messageListState == null || messageListState.isMessageListEmpty()) {
            return;
        }
        if (messageListState.getSourceType() == 1) {
            // Within source type 1 only event types 1, 2 and 3 are handled; any other event type
            // is ignored.
            switch (messageListState.getEventType()) {
                case 1:

                    // Event type 1 splits messages into the current chat and other chats. Null
                    // messages and those with isFlagJ set are skipped before matching.
                    List<ChatInformation> chat2Return = new ArrayList<>();
                    List<ChatInformation> otherChat2Return = new ArrayList<>();
                    final List<ChatInformation> chatInformations = messageListState.getList();
                    for (final ChatInformation chatInformation : chatInformations) {
                        if (chatInformation == null || chatInformation.isFlagJ()) {
                            continue;
                        }
                        if (matchesCurrentChat(chatInformation)) {
                            chatInformation.parseRichContent(HiApplication.context);
                            chat2Return.add(chatInformation);
                            continue;
                        }

                        // A message from another chat is forwarded only when its system message
                        // type is 0; any other value drops it.
                        if (chatInformation.getSystemMsgType() == Integer.parseInt("0")) {
                            chatInformation.parseRichContent(HiApplication.context);
                            otherChat2Return.add(chatInformation);
                        }
                    }
                    // Current-chat messages go out before other-chat ones; both dispatch methods
                    // return at once on an empty list.
                    dispatchChatMessages(chat2Return);
                    dispatchOtherChatMessages(otherChat2Return);
                    break;
                case 2:
                    // Event type 2 keeps only type-2 messages for the current chat. Unlike event
                    // type 1, isFlagJ is not checked, and non-matching messages are dropped
                    // instead of going to the other-chat path.
                    List<ChatInformation> burns = new ArrayList<>();
                    final List<ChatInformation> burnSet = messageListState.getList();
                    for (final ChatInformation chatInformation : burnSet) {
                        if (chatInformation == null || chatInformation.getMsgType() != 2
                                || !matchesCurrentChat(chatInformation)) {
                            continue;
                        }
                        chatInformation.parseRichContent(HiApplication.context);
                        burns.add(chatInformation);
                    }
                    dispatchChatMessages(burns);
                    break;
                case 3:
                    // Event type 3 mirrors event type 2 but keeps only type-6 messages.
                    List<ChatInformation> temps = new ArrayList<>();
                    final List<ChatInformation> tempSet = messageListState.getList();
                    for (final ChatInformation chatInformation : tempSet) {
                        if (chatInformation == null || chatInformation.getMsgType() != 6
                                || !matchesCurrentChat(chatInformation)) {
                            continue;
                        }
                        chatInformation.parseRichContent(HiApplication.context);
                        temps.add(chatInformation);
                    }
                    dispatchChatMessages(temps);
                    break;
                default:
                    break;

            }
        } else if (messageListState.getSourceType() == 2) {
            // Every message that matches the current chat goes to the send path, whatever its
            // type; others are dropped.
            List<ChatInformation> send2Return = new ArrayList<>();
            final List<ChatInformation> chatInformations = messageListState.getList();
            for (final ChatInformation chatInformation : chatInformations) {
                if (chatInformation == null || !matchesCurrentChat(chatInformation)) {
                    continue;
                }
                chatInformation.parseRichContent(HiApplication.context);
                send2Return.add(chatInformation);
            }
            dispatchSendMessages(send2Return);
        }
    }

    @Override
    public void onMessagesLoaded(List<ChatInformation> chatInformationList) {
        // Loaded lists skip rich-content parsing and the pause buffer, so they reach the callback
        // even while paused.
        if (callback == null) {
            return;
        }
        if (chatInformationList == null || chatInformationList.isEmpty()) {
            return;
        }
        List<ChatInformation> matchedList = new ArrayList<>();
        for (ChatInformation chatInformation : chatInformationList) {
            if (chatInformation == null) {
                continue;
            }
            if (matchesCurrentChat(chatInformation)) {
                matchedList.add(chatInformation);
            }
        }
        // A list with no matching messages produces no callback.
        if (matchedList.size() == 0) {
            return;
        }
        callback.showAndReceiveNeedDeleteMsg(matchedList);
    }

    /**
     * 分发当前会话收到的消息
     *
     * @param chatInformations chatInformations
     */
    private void dispatchChatMessages(@NonNull List<ChatInformation> chatInformations) {
        // The pause decision is made under the lock, but the callback runs after the lock is
        // released, so a slow callback never blocks pause, resume or other dispatches.
        if (callback == null || chatInformations.isEmpty()) {
            return;
        }
        boolean queued;
        // The lock is the class object, so it is shared by every instance of this processor.
        synchronized (MsgReceiveProcessor.class) {
            queued = paused.get();
            if (queued) { // 临时存储信息
                pendingReceiveMsgs.addAll(chatInformations);
                LogUtil.w("MsgReceive", "add into myMsgPendingList " + pendingReceiveMsgs.size());
            }
        }
        if (!queued) {
            callback.showAndReceiveChatInformationList(chatInformations);
        }
    }

    /**
     * 分发其他会话收到的消息
     *
     * @param chatInformations List<ChatInformation>
     */
    private void dispatchOtherChatMessages(@NonNull List<ChatInformation> chatInformations) {
        // Never paused or queued. The type and sid reported for the whole list come from the first
        // message only.
        if (chatInformations.isEmpty()) {
            return;
        }
        boolean isCircleGroup = false;
        // Each branch of the switch below assigns sid, so -1 never reaches the callback.
        long sid = -1L;
        final ChatInformation chatInformation = chatInformations.get(0);
        // A null first element stops dispatch of the whole list, even if later elements are
        // non-null.
        if (chatInformation == null) {
            return;
        }
        switch (chatInformation.msgType) {
            case 2: {
                // A type-2 message looks up the cached group by opposite owner; a group scheme of
                // 2, 3, 4 or 5 sets isCircleGroup. A missing group leaves the flag false, but sid
                // is still set.
                final Group group = GroupLogic.getInstance().getGroupCached(chatInformation.oppositeOwner);
                if (group != null) {
                    int groupScheme = GroupLogic.getGroupScheme(group.gid);
                    if (groupScheme == 3 || groupScheme == 4
                            || groupScheme == 2
                            || groupScheme == 5) {
                        isCircleGroup = true;
                    }
                }
                sid = chatInformation.getOppositeOwner();
            }
            break;
            case 6: {
                // A type-6 message reads the topic from the database on the calling thread and the
                // scheme from cache, using the same 2–5 rule.
                final Topic topic = TopicLogic.getInstance().getTopicFromDb(chatInformation.oppositeOwner);
                if (topic != null) {
                    int scheme = TopicLogic.getTopicSchemeFromCache(topic.tid);
                    if (scheme == 3 || scheme == 4
                            || scheme == 2
                            || scheme == 5) {
                        isCircleGroup = true;
                    }
                }
                sid = chatInformation.getOppositeOwner();
            }
            break;
            case 7:
                sid = chatInformation.oppositeUid;
                break;
            default:
                sid = chatInformation.oppositeUid;
                break;
        }
        int msgType = chatInformation.msgType;
        // The callback is checked only here, after the group or topic lookups have already run.
        if (callback != null) {
            callback.showAndReceiveOtherChatInformationList(isCircleGroup, chatInformations, msgType, sid);
        }
    }

    /**
     * 消息在当前页面发送的ack。
     *
     * @param chatInformations chatInformations
     */
    private void dispatchSendMessages(@NonNull List<ChatInformation> chatInformations) {
        // Follows the same lock-then-deliver pattern as dispatchChatMessages, but uses the send
        // list and the send callback.
        if (callback == null || chatInformations.isEmpty()) {
            return;
        }
        boolean queued;
        synchronized (MsgReceiveProcessor.class) {
            queued = paused.get();
            if (queued) {
                pendingSendMsgs.addAll(chatInformations);
                LogUtil.w("MsgReceive", "add into sendMsgPendingList " + pendingSendMsgs.size());
            }
        }
        if (!queued) {
            callback.showAndSendChatInformationList(chatInformations);
        }
    }

    /**
     * 暂停分发，期间的消息暂存
     */
    public void pause() {
        // Only raises the flag; a dispatch that read the flag as false before this call still
        // delivers its list.
        synchronized (MsgReceiveProcessor.class) {
            paused.set(true);
        }
    }

    /**
     * 恢复分发，并分发暂存的消息
     */
    public void resume() {
        // Pending lists are copied and cleared under the lock, then dispatched after the flag is
        // cleared. If pause is called again before dispatch, the copied messages go back into the
        // pending lists, because dispatch re-checks the flag.
        List<ChatInformation> myMsgTempList = new ArrayList<>();
        List<ChatInformation> sendMsgTempList = new ArrayList<>();
        synchronized (MsgReceiveProcessor.class) {
            // The flag is cleared even when both lists are empty, so calling resume without an
            // earlier pause is harmless.
            if (pendingReceiveMsgs.size() > 0 || pendingSendMsgs.size() > 0) {
                myMsgTempList.addAll(pendingReceiveMsgs);
                pendingReceiveMsgs.clear();
                LogUtil.w("MsgReceive", "resumeMsgReceive in myMsgTempList " + myMsgTempList.size());
                sendMsgTempList.addAll(pendingSendMsgs);
                pendingSendMsgs.clear();
                LogUtil.w("MsgReceive", "resumeMsgReceive in sendMsgTempList " + sendMsgTempList.size());
            }
            paused.set(false);
        }
        dispatchChatMessages(myMsgTempList);
        dispatchSendMessages(sendMsgTempList);
    }
}
