package com.baidu.hi.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.EditText;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.command.MsgRequestCommand2;
import com.baidu.hi.bean.command.TmsgRequestCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MsgStatusResponse;
import com.baidu.hi.bean.response.UnreadCountResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.message.MessageSenderManager;
import com.baidu.hi.common.message2.BaseMessage;
import com.baidu.hi.common.message2.BosFileMessage;
import com.baidu.hi.common.message2.FileMessageSender;
import com.baidu.hi.common.message2.ImageMessageSender;
import com.baidu.hi.common.message2.ShareImageMessageSender;
import com.baidu.hi.common.message2.ShareMessageSender;
import com.baidu.hi.common.message2.TextMessageSender;
import com.baidu.hi.common.message2.VCardMessageSender;
import com.baidu.hi.common.message2.VideoMessage;
import com.baidu.hi.database.ConversationDBUtil;
import com.baidu.hi.database.GroupMessageDBUtil;
import com.baidu.hi.database.MessageDBUtil;
import com.baidu.hi.database.MsgDataBaseUtil;
import com.baidu.hi.database.TopicMessageDBUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.entity.ShareInfo;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.message.mergedmessage.MergedMessageLogic;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.net.NetManager;
import com.baidu.hi.net.RetryControl;
import com.baidu.hi.receipt.MsgLocationInfo;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.ChatPatterns;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.MessageUtil;
import com.baidu.hi.utils.ShareMultiDialogLogic;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;

/**
 * The chat the user has open, as the rest of the app asks about it (its type: 1 single, 2 group,
 * 6 topic, 7 temporary, and its id), and the work on chat messages that the screens share:
 * turning stored messages into the records the chat list shows, storing messages, marking their
 * send state, sending and forwarding them. The chat screen sets the open chat when it opens one
 * and clears it when it leaves.
 */
public class MessageLogic implements CommandReceiver {

    private static final String TAG = "MessageLogic";

    private static volatile MessageLogic instance;

    private volatile int chatType = 0;
    private volatile long chatId = 0;
    private volatile long chatImid = 0;

    /**
     * Whether only team messages (tmsg) are shown as notifications.
     */
    private volatile boolean tmsgOnly = false;

    private MessageLogic() {
    }

    public static MessageLogic getInstance() {
        if (instance == null) {
            synchronized (MessageLogic.class) {
                if (instance == null) {
                    instance = new MessageLogic();
                }
            }
        }
        return instance;
    }

    /**
     * Marks the chat as open. chatImid is the other user in a single chat, else the chat id.
     */
    public void setCurrentChat(int chatType, long chatId, long chatImid) {
        LogUtil.d(TAG, "current chat: " + chatType + "/" + chatId);
        this.chatType = chatType;
        this.chatId = chatId;
        this.chatImid = chatImid;
    }

    /**
     * No chat open any more.
     */
    public void reset() {
        chatType = 0;
        chatId = 0;
        chatImid = 0;
    }

    public long getCurrentChatId() {
        return chatId;
    }

    public long getChatId() {
        return chatId;
    }

    public int getCurrentChatType() {
        return chatType;
    }

    public int getChatType() {
        return chatType;
    }

    public int getChattingType() {
        return chatType;
    }

    /**
     * The message type of the open chat's messages, which is its chat type.
     */
    public int getCurrentMsgType() {
        return chatType;
    }

    public long getChatImid() {
        return chatImid;
    }

    public long getChattingImid() {
        return chatImid;
    }

    /**
     * The other user of the open single chat; 0 when the open chat is not a single chat.
     */
    public long getChattingFriendId() {
        return chatType == 1 ? chatImid : 0;
    }

    /**
     * Who messages of the open chat go to.
     */
    public long getCurrentChatTarget() {
        return chatId;
    }

    /**
     * True when the chat with id and type is the open one.
     */
    public boolean isChatting(long id, int type) {
        return chatId != 0 && chatId == id && chatType == type;
    }

    public void setTmsgPolicy(boolean tmsgOnly) {
        this.tmsgOnly = tmsgOnly;
    }

    public boolean isTmsgOnly() {
        return tmsgOnly;
    }

    // ---- acks of sent messages ----

    /**
     * The server's acks of the messages sent (msg_request, tmsg_request).
     */
    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(MsgRequestCommand2.getCommandKey());
        keys.add(TmsgRequestCommand.getCommandKey());
        return keys;
    }

    /**
     * Hands the ack of a sent message to the retry control that waits for it (by its seq): code
     * 200 is delivered, with the server's message id (s_basemsgid), session id (s_msgid2) and,
     * for a receipt, the count of those who haven't read it yet (unread_count);
     * any other code fails the message. A tmsg_request from the server (a notify) is not an ack.
     */
    @Override
    public void onResponse(BaseResponse response, ProtocolCommand command) {
        RetryControl retryControl = NetManager.getInstance().getRetryControl();
        if (response instanceof MsgStatusResponse) {
            MsgStatusResponse ack = (MsgStatusResponse) response;
            if (ack.code == 200) {
                retryControl.notifySuccess(ack.seq, ack.code, ack.sBaseMsgId, ack.msgId2, ack.unReadCount);
            } else {
                retryControl.notifyFailureDetail(ack.seq, ack.code, ack.errorMsg, ack.errorMsgEn);
            }
        } else if (response instanceof UnreadCountResponse) {
            UnreadCountResponse ack = (UnreadCountResponse) response;
            if (ack.code == 200) {
                retryControl.notifySuccess(ack.seq, ack.code, ack.sBaseMsgId, ack.msgId2, ack.unReadCount);
            } else {
                retryControl.notifyFailure(ack.seq, ack.code);
            }
        }
    }

    /**
     * Sent messages time out in the retry control, which resends them.
     */
    @Override
    public void onTimeout(ProtocolCommand command) {
    }
    // ---- stored messages as chat records ----

    /**
     * Send states of a message: sent, being sent, waiting for its file, failed.
     */
    static final int SENT = 1;
    static final int SENDING = 4;
    static final int WAITING_FILE = 5;
    static final int SEND_FAILED = 6;

    /**
     * The longest text a message may carry.
     */
    static final int MAX_TEXT_LENGTH = 2000;

    /**
     * The chat record of message, stored under msgId, sent by fromId, in a chat of chatType.
     */
    static ChatInformation toRecord(long fromId, long msgId, MessageChat message, int chatType) {
        if (message == null) {
            return null;
        }
        ChatInformation info = new ChatInformation();
        info.setMsgId(msgId);
        info.setMsgType(chatType);
        info.from = fromId;
        info.setMsgInOut(message.isInOut());
        info.setOppositeUid(message.getOppositeUid());
        if (chatType == 2 || chatType == 6) {
            info.setOppositeOwner(message.getGroupId());
            info.to = message.getGroupId();
        } else {
            info.to = message.isInOut() ? message.getOppositeUid() : AccountUtil.getInstance().getImid();
        }
        info.setMsgBody(message.getMsgBody());
        // a picture's thumbnail by its file name, without the ";width;height" the stored name carries
        info.setThumbnailUrl(message.getDisplayFileName() == null ? null : message.getDisplayFileName().split(";")[0]);
        info.setSentStatus(message.getSentStatus());
        info.setMsgKeyOne(message.getMsgKeyOne());
        info.setMsgKey2(message.getsMsgId2());
        info.setBaseMsgId(message.getBaseMessageId());
        info.setSubId(message.getSubId());
        info.setDisplayMsg(message.getDisplayMsg());
        info.setDisplayName(message.getDisplayName());
        info.setDisplayMsgType(message.getDisplayMsgType());
        // the receipt mode under its record's name (the sender's row keeps it as its flag)
        info.chatKind = (int) message.receiptMode;
        // a sent receipt's unread count as stored (receipt_unread_count)
        info.receiptType = message.receiptType;
        info.setSystemMsgType(message.getMsgSubType());
        info.setMsgCtime(message.getMsgSequence());
        info.setAudioObject(message.getAudioObject());
        // a shared image's card holds its md5 packed with the image's size once its body is written
        // (ShareImageMessageSender): the record reads the md5 alone, as a received card's parse gives it
        if (info.isShareMsg() && message.getShareMessage() != null) {
            message.getShareMessage().unpackContentInfo();
        }
        info.setShareMessage(message.getShareMessage());
        info.setOaTask(message.getTask());
        info.setFileShareFile(message.getShareFile());
        info.setVideoEntity(message.getRichContent());
        info.setLocationEntity(message.getLocationInfo());
        info.setLinkEntity(message.getAttachment());
        info.setMessageContent(message.getMessageExtra());
        return info;
    }

    /**
     * The chat type a message belongs to: group (2), topic (6), else the message's own type.
     */
    static int chatTypeOf(MessageChat message) {
        int type = message.getMsgType();
        return type == 0 ? 1 : type;
    }

    // single chats

    public static ChatInformation buildChatInformation(long fromId, long msgId, MessageChat message) {
        return message == null ? null : toRecord(fromId, msgId, message, chatTypeOf(message));
    }

    public static ChatInformation buildChatInformation(long fromId, long msgId, Object message) {
        return buildChatInformation(fromId, msgId, (MessageChat) message);
    }

    public static ChatInformation createChatInformation(long fromId, long msgId, MessageChat message) {
        return buildChatInformation(fromId, msgId, message);
    }

    public static ChatInformation toChatInformation(long fromId, long msgId, MessageChat message) {
        return buildChatInformation(fromId, msgId, message);
    }

    public static ChatInformation buildSingleChatInformation(long fromId, long msgId, MessageChat message) {
        return buildChatInformation(fromId, msgId, message);
    }

    public static ChatInformation createSingleChatInformation(long fromId, long msgId, MessageChat message) {
        return buildChatInformation(fromId, msgId, message);
    }

    public static ChatInformation toSingleChatInformation(long fromId, long msgId, MessageChat message) {
        return buildChatInformation(fromId, msgId, message);
    }

    public static ChatInformation buildDoubleChatInformation(long fromId, long msgId, MessageChat message) {
        return buildChatInformation(fromId, msgId, message);
    }

    public static ChatInformation createDoubleInfo(long fromId, long msgId, MessageChat message) {
        return buildChatInformation(fromId, msgId, message);
    }

    /**
     * A reply's record: its factory (MessageChat.createReplyMessage) keeps the sender in
     * oppositeUid and the chat's other end in groupId, which the record goes to.
     */
    public static ChatInformation buildReplyChatInformation(long fromId, long msgId, MessageChat message) {
        ChatInformation info = buildChatInformation(fromId, msgId, message);
        if (info != null) {
            info.setOppositeUid(message.getGroupId());
            info.to = message.getGroupId();
        }
        return info;
    }

    public static ChatInformation buildChatMessageUpdate(long fromId, long msgId, MessageChat message) {
        return buildChatInformation(fromId, msgId, message);
    }

    public static ChatInformation toVoipChatInformation(long fromId, long msgId, MessageChat message) {
        return buildChatInformation(fromId, msgId, message);
    }

    // group chats

    public static ChatInformation buildGroupChatInformation(long fromId, long msgId, MessageChat message) {
        return toRecord(fromId, msgId, message, 2);
    }

    public static ChatInformation buildGroupChatInformation(long fromId, long msgId, Object message) {
        return buildGroupChatInformation(fromId, msgId, (MessageChat) message);
    }

    public static ChatInformation createGroupChatInformation(long fromId, long msgId, MessageChat message) {
        return buildGroupChatInformation(fromId, msgId, message);
    }

    public static ChatInformation toGroupChatInformation(long fromId, long msgId, MessageChat message) {
        return buildGroupChatInformation(fromId, msgId, message);
    }

    public static ChatInformation createGroupInfo(long fromId, long msgId, MessageChat message) {
        return buildGroupChatInformation(fromId, msgId, message);
    }

    public static ChatInformation buildGroupInformation(long fromId, long msgId, MessageChat message) {
        return buildGroupChatInformation(fromId, msgId, message);
    }

    public static ChatInformation buildGroupReplyChatInformation(long fromId, long msgId, MessageChat message) {
        return buildGroupChatInformation(fromId, msgId, message);
    }

    public static ChatInformation buildGroupMessageUpdate(long fromId, long msgId, MessageChat message) {
        return buildGroupChatInformation(fromId, msgId, message);
    }

    // topic (multi-person) chats

    public static ChatInformation buildTopicChatInformation(long fromId, long msgId, MessageChat message) {
        return toRecord(fromId, msgId, message, 6);
    }

    public static ChatInformation buildTopicChatInformation(long fromId, long msgId, Object message) {
        return buildTopicChatInformation(fromId, msgId, (MessageChat) message);
    }

    public static ChatInformation createTopicChatInformation(long fromId, long msgId, MessageChat message) {
        return buildTopicChatInformation(fromId, msgId, message);
    }

    public static ChatInformation createMultiChatInformation(long fromId, long msgId, MessageChat message) {
        return buildTopicChatInformation(fromId, msgId, message);
    }

    public static ChatInformation buildMultiChatInformation(long fromId, long msgId, MessageChat message) {
        return buildTopicChatInformation(fromId, msgId, message);
    }

    public static ChatInformation toTopicChatInformation(long fromId, long msgId, MessageChat message) {
        return buildTopicChatInformation(fromId, msgId, message);
    }

    public static ChatInformation createTopicInfo(long fromId, long msgId, MessageChat message) {
        return buildTopicChatInformation(fromId, msgId, message);
    }

    public static ChatInformation buildTopicInformation(long fromId, long msgId, MessageChat message) {
        return buildTopicChatInformation(fromId, msgId, message);
    }

    public static ChatInformation buildTopicReplyChatInformation(long fromId, long msgId, MessageChat message) {
        return buildTopicChatInformation(fromId, msgId, message);
    }

    public static ChatInformation buildDiscussionMessageUpdate(long fromId, long msgId, MessageChat message) {
        return buildTopicChatInformation(fromId, msgId, message);
    }

    /**
     * The record of a stored message, in the chat the message belongs to: sent by the user when
     * it is outgoing, else by the other side. The two flags are passed on by the list screens and
     * don't change the record.
     */
    public ChatInformation toChatInformation(MessageChat message, boolean edge, boolean forward) {
        if (message == null) {
            return null;
        }
        long fromId = message.isInOut() ? AccountUtil.getInstance().getImid() : message.getOppositeUid();
        return toRecord(fromId, message.getMsgId(), message, chatTypeOf(message));
    }

    public ChatInformation convertToChatInformation(MessageChat message, boolean edge, boolean forward) {
        return toChatInformation(message, edge, forward);
    }

    public List<ChatInformation> toChatInformationList(List<MessageChat> messages, boolean edge, boolean forward) {
        List<ChatInformation> list = new ArrayList<>();
        if (messages != null) {
            for (MessageChat message : messages) {
                ChatInformation info = toChatInformation(message, edge, forward);
                if (info != null) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    public List<ChatInformation> toChatInformationList(List<MessageChat> messages, Boolean edge, boolean forward) {
        return toChatInformationList(messages, edge != null && edge, forward);
    }

    public List<ChatInformation> toChatInformationList(List<MessageChat> messages, boolean edge) {
        return toChatInformationList(messages, edge, false);
    }

    public List<ChatInformation> convertToChatInformation(List<MessageChat> messages, boolean edge, boolean forward) {
        return toChatInformationList(messages, edge, forward);
    }

    // ---- storing messages ----

    /**
     * The table of a chat type's messages: group (2), topic (6), else single.
     */
    static MsgDataBaseUtil dbOf(int chatType) {
        switch (chatType) {
            case 2:
                return GroupMessageDBUtil.getInstance();
            case 6:
                return TopicMessageDBUtil.getInstance();
            default:
                return MessageDBUtil.getInstance();
        }
    }

    /**
     * Stores message in the table of chatType; returns its row id, or -1.
     */
    @SuppressWarnings("unchecked")
    long store(MessageChat message, int chatType) {
        if (message == null) {
            return -1;
        }
        long id = dbOf(chatType).insert(message);
        if (id > 0) {
            message.setMsgId(id);
        }
        return id;
    }

    public long saveMessage(MessageChat message) {
        return store(message, 1);
    }

    public long insertDoubleMessage(MessageChat message) {
        return store(message, 1);
    }

    public long saveTextMessage(MessageChat message) {
        return store(message, 1);
    }

    public long saveVoiceMessage(MessageChat message) {
        return store(message, 1);
    }

    public long saveCallLogMessage(MessageChat message) {
        return store(message, 1);
    }

    public long computeDoubleKey(MessageChat message) {
        return store(message, 1);
    }

    public long saveGroupMessage(MessageChat message) {
        return store(message, 2);
    }

    public long insertGroupMessage(MessageChat message) {
        return store(message, 2);
    }

    public long computeGroupKey(MessageChat message) {
        return store(message, 2);
    }

    public long saveTopicMessage(MessageChat message) {
        return store(message, 6);
    }

    public long insertTopicMessage(MessageChat message) {
        return store(message, 6);
    }

    public long saveMultiChatMessage(MessageChat message) {
        return store(message, 6);
    }

    public long computeTopicKey(MessageChat message) {
        return store(message, 6);
    }

    /**
     * Stores a call record; with updateConversation the call also becomes its conversation's
     * summary.
     */
    public long saveVoipMessage(MessageChat message, boolean updateConversation) {
        long id = store(message, 1);
        if (id > 0 && updateConversation) {
            updateConversationWith(message);
        }
        return id;
    }

    public long saveGroupVoipMessage(MessageChat message, boolean updateConversation) {
        long id = store(message, 2);
        if (id > 0 && updateConversation) {
            updateConversationWith(message);
        }
        return id;
    }

    private void updateConversationWith(MessageChat message) {
        Map<String, List<MessageChat>> map = new HashMap<>();
        map.put(String.valueOf(message.getMsgType()) + "_" + message.getOppositeUid() + "_" + message.getGroupId(),
                Collections.singletonList(message));
        RecentConversationLogic.getInstance().processConversationMessages(map, false);
    }

    /**
     * The stored message msgId of a chat of msgType, or null.
     */
    public MessageChat findMessage(long msgId, int msgType) {
        Object found = dbOf(msgType).get(msgId);
        return found instanceof MessageChat ? (MessageChat) found : null;
    }

    @SuppressWarnings("unchecked")
    static boolean update(MessageChat message, int chatType) {
        return message != null && dbOf(chatType).updateById(message, message.getMsgId());
    }

    /**
     * Marks a voice message as heard (the voice's own read flag, kept in its body, which its row's
     * dot reads); returns it, or null when it is not stored.
     */
    public MessageChat markAudioRead(long msgId, int msgType) {
        MessageChat message = findMessage(msgId, msgType);
        if (message != null && message.getAudioObject() != null && !message.getAudioObject().isRead) {
            message.getAudioObject().isRead = true;
            message.setReadOrNot(true);
            update(message, msgType);
        }
        return message;
    }

    public void updateAudioReadState(long msgId, int msgType) {
        markAudioRead(msgId, msgType);
    }

    public static boolean updateAudioMessage(MessageChat message) {
        return message != null && update(message, chatTypeOf(message));
    }

    /**
     * Replaces the body of a stored video message (its download finished).
     */
    public static boolean updateVideoMessage(int msgType, long msgId, String msgBody) {
        MessageChat message = getInstance().findMessage(msgId, msgType);
        if (message == null) {
            return false;
        }
        message.setMsgBody(msgBody);
        return update(message, msgType);
    }

    /**
     * Keeps the name shown on a stored message (a call record) once it is known.
     */
    public boolean updateDisplayName(String displayName, long msgId, int msgType) {
        MessageChat message = findMessage(msgId, msgType);
        if (message == null || TextUtils.isEmpty(displayName)) {
            return false;
        }
        message.setDisplayName(displayName);
        return update(message, msgType);
    }

    // ---- send state ----

    static boolean setSentStatus(ChatInformation info, int status) {
        if (info == null) {
            return false;
        }
        info.setSentStatus(status);
        switch (info.msgType) {
            case 2:
                return GroupMessageDBUtil.getInstance().updateSentStatus(info.msgId, status);
            case 6:
                return TopicMessageDBUtil.getInstance().updateSentStatus(info.msgId, status);
            default:
                return MessageDBUtil.getInstance().updateSentStatus(info.msgId, status);
        }
    }

    /**
     * Stores the send state that an updated record carries (its attachment was uploaded or
     * failed) and refreshes its conversation.
     */
    public static void submit(ChatInformation info) {
        if (info == null) {
            return;
        }
        setSentStatus(info, info.sentStatus);
        long chatId = info.msgType == 2 || info.msgType == 6 ? info.getOppositeOwner() : info.getOppositeUid();
        RecentConversationLogic.getInstance().processRefreshConversation(chatId, info.msgType);
    }

    public void updateSendState(ChatInformation info) {
        if (info != null) {
            setSentStatus(info, info.sentStatus);
        }
    }

    /**
     * The message is being sent.
     */
    public static void markSending(ChatInformation info) {
        setSentStatus(info, SENDING);
    }

    /**
     * The message waits for its file to be uploaded before it is sent.
     */
    public static void prepareUpload(ChatInformation info) {
        setSentStatus(info, WAITING_FILE);
    }

    /**
     * The message could not be sent: it shows as failed, and so does its conversation.
     */
    public static void handleSendFailure(ChatInformation info) {
        if (info == null) {
            return;
        }
        setSentStatus(info, SEND_FAILED);
        long chatId = info.msgType == 2 || info.msgType == 6 ? info.getOppositeOwner() : info.getOppositeUid();
        ConversationDBUtil.getInstance().markSendFailed(chatId, info.msgType);
        RecentConversationLogic.getInstance().processRefreshConversation(chatId, info.msgType);
    }

    public static void markSendFailed(ChatInformation info) {
        handleSendFailure(info);
    }

    public static void markMessageFailed(ChatInformation info) {
        handleSendFailure(info);
    }

    /**
     * Messages that wait until the user has passed a verification (captcha) to be sent again.
     */
    private final LinkedBlockingQueue<ChatInformation> verifyPendingQueue = new LinkedBlockingQueue<>();

    public LinkedBlockingQueue<ChatInformation> getVerifyPendingQueue() {
        return verifyPendingQueue;
    }

    /**
     * The server refused a message to uid (reason 18: the user may not write to him). The chat
     * screen is told.
     */
    public void onSendRejected(long uid, int msgType, int reason, long logId) {
        LogUtil.w(TAG, "send rejected: " + msgType + "/" + uid + " reason " + reason);
        UIEvent.getInstance().sendWithArgs(reason, msgType, (int) uid);
    }

    // ---- text ----

    public boolean isTextTooLong(Context context, String text, boolean showToast, Object unused) {
        boolean tooLong = text != null && text.length() > MAX_TEXT_LENGTH;
        if (tooLong && showToast) {
            CommonUtils.showToast(R.string.chat_text_length_beyond);
        }
        return tooLong;
    }

    public boolean isTextOverLength(Context context, String text, boolean showToast, Object unused) {
        return isTextTooLong(context, text, showToast, unused);
    }

    // ---- sending ----

    static <T extends BaseMessage> T address(T message, long chatId, int chatType) {
        message.setSenderId(AccountUtil.getInstance().getImid());
        message.setReceiverId(chatId);
        message.setChatType(chatType);
        return message;
    }

    public TextMessageSender buildTextMessage(long chatId, int chatType, String text) {
        TextMessageSender sender = new TextMessageSender();
        sender.setMessage(text);
        return address(sender, chatId, chatType);
    }

    /**
     * Sends text to the chat (chatId, chatType) and stores it. Empty text is not sent.
     */
    public void sendTextMessage(long chatId, int chatType, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        MessageSenderManager.getInstance().sendAndStore(buildTextMessage(chatId, chatType, text));
    }

    public void sendText(long chatId, int chatType, String text) {
        sendTextMessage(chatId, chatType, text);
    }

    public List<BaseMessage> buildImageMessages(List<ShareMessage> images, long chatId, int chatType) {
        List<BaseMessage> list = new ArrayList<>();
        if (images != null) {
            for (ShareMessage image : images) {
                ShareImageMessageSender sender = new ShareImageMessageSender();
                sender.setShareMessage(image);
                sender.setSourcePath(image.getContentUrl());
                sender.setNeedWaitingFileTransfer(true);
                list.add(address(sender, chatId, chatType));
            }
        }
        return list;
    }

    public void sendImageMessages(List<ShareMessage> images, long chatId, int chatType) {
        List<BaseMessage> list = buildImageMessages(images, chatId, chatType);
        if (!list.isEmpty()) {
            MessageSenderManager.getInstance().sendBatch(list);
        }
    }

    /**
     * One file message a path, uploaded to the file server before it goes out (as the chat's
     * sender builds it), then the remark as text when there is one.
     */
    public List<BaseMessage> buildFileMessages(List<String> paths, long chatId, int chatType, String remark) {
        List<BaseMessage> list = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                BosFileMessage message = new BosFileMessage();
                message.setNeedWaitingFileTransfer(true);
                message.setFilePath(path);
                list.add(address(message, chatId, chatType));
            }
        }
        if (!TextUtils.isEmpty(remark)) {
            list.add(buildTextMessage(chatId, chatType, remark));
        }
        return list;
    }

    public void sendFileMessages(List<String> paths, long chatId, int chatType, String remark) {
        List<BaseMessage> list = buildFileMessages(paths, chatId, chatType, remark);
        if (!list.isEmpty()) {
            MessageSenderManager.getInstance().sendBatch(list);
        }
    }

    public void sendFiles(List<String> paths, long chatId, int chatType) {
        sendFileMessages(paths, chatId, chatType, null);
    }

    public void sendFile(String path, long chatId, int chatType) {
        if (!TextUtils.isEmpty(path)) {
            sendFiles(Collections.singletonList(path), chatId, chatType);
        }
    }

    public List<BaseMessage> buildShareMessages(ShareMessage share, int chatType, long chatId) {
        List<BaseMessage> list = new ArrayList<>();
        if (share != null) {
            ShareMessageSender sender = new ShareMessageSender();
            sender.setShareMessage(share);
            list.add(address(sender, chatId, chatType));
        }
        return list;
    }

    public void sendShareMessage(ShareMessage share, int chatType, long chatId) {
        List<BaseMessage> list = buildShareMessages(share, chatType, chatId);
        if (!list.isEmpty()) {
            MessageSenderManager.getInstance().sendBatch(list);
        }
    }

    public VCardMessageSender buildVCardMessage(ShareInfo card, int chatType, long chatId) {
        VCardMessageSender sender = new VCardMessageSender();
        sender.setContactCard(card);
        return address(sender, chatId, chatType);
    }

    public void sendVCardMessage(ShareInfo card, int chatType, long chatId) {
        if (card != null) {
            MessageSenderManager.getInstance().sendAndStore(buildVCardMessage(card, chatType, chatId));
        }
    }

    /**
     * Sends the image at path to the open chat, once it is uploaded to the image relay.
     */
    public void sendImage(String path, int imageWidth, int imageHeight) {
        if (TextUtils.isEmpty(path) || chatId == 0) {
            return;
        }
        ImageMessageSender sender = new ImageMessageSender();
        sender.setNeedWaitingFileTransfer(true);
        sender.setSourcePath(path);
        sender.setCompressing(true);
        sender.setImageWidth(imageWidth);
        sender.setImageHeight(imageHeight);
        MessageSenderManager.getInstance().sendAndStore(address(sender, chatId, chatType));
    }

    /**
     * Sends the chosen photos to the open chat, each once it is uploaded to the image relay (with
     * its full size image for those marked so), as the chat's sender does.
     */
    public void sendPhotos(Photo[] photos) {
        if (photos == null || chatId == 0) {
            return;
        }
        List<BaseMessage> list = new ArrayList<>();
        for (Photo photo : photos) {
            if (photo == null || TextUtils.isEmpty(photo.photoPath)) {
                continue;
            }
            ImageMessageSender sender = new ImageMessageSender();
            sender.setNeedWaitingFileTransfer(true);
            sender.setSourcePath(photo.photoPath);
            sender.setCompressing(true);
            sender.setFullImage(photo.isFullImage);
            list.add(address(sender, chatId, chatType));
        }
        if (!list.isEmpty()) {
            MessageSenderManager.getInstance().sendBatch(list);
        }
    }

    public void sendImages(Photo[] photos) {
        sendPhotos(photos);
    }

    /**
     * Sends the videos at paths to the chat; each waits for its file to be uploaded.
     */
    public void sendVideos(List<String> paths, long chatId, int chatType) {
        if (paths == null || chatId == 0) {
            return;
        }
        List<BaseMessage> list = new ArrayList<>();
        for (String path : paths) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            File file = new File(path);
            VideoEntity video = new VideoEntity();
            video.originalVideoUrl = path;
            video.videoName = file.getName();
            video.videoSize = file.length();
            int dot = path.lastIndexOf('.');
            video.videoType = dot >= 0 ? path.substring(dot + 1) : "";
            VideoMessage message = new VideoMessage();
            message.setVideoEntity(video);
            message.setNeedWaitingFileTransfer(true);
            list.add(address(message, chatId, chatType));
        }
        if (!list.isEmpty()) {
            MessageSenderManager.getInstance().sendBatch(list);
        }
    }

    /**
     * Sends the video at path to the open chat.
     */
    public void sendVideo(String path) {
        if (!TextUtils.isEmpty(path)) {
            sendVideos(Collections.singletonList(path), chatId, chatType);
        }
    }

    /**
     * Adds the sizes of the photos' files off the main thread and tells the album the total as
     * text (event 12398).
     */
    public void computeImagesSize(final Photo[] photos) {
        if (photos == null) {
            return;
        }
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                long total = 0;
                for (Photo photo : photos) {
                    if (photo != null && !TextUtils.isEmpty(photo.photoPath)) {
                        total += new File(photo.photoPath).length();
                    }
                }
                UIEvent.getInstance().sendWithObject(12398, FileUtil.formetFileSize(total));
            }
        });
    }

    public void requestImagesSize(Photo[] photos) {
        computeImagesSize(photos);
    }

    // ---- sending stored messages ----

    /**
     * The sender that sends a stored record again, by what the record shows.
     */
    static BaseMessage senderFor(ChatInformation info) {
        BaseMessage message;
        // a reply received is stored as a received text (0, in a group 4, with a receipt 54) that
        // leads with its quote: it goes again as a reply too
        int type = info.getDisplayMsgType();
        switch ((type == 0 || type == 4 || type == 54) && MessageUtil.replyPattern.matcher(String.valueOf(info.getDisplayMsg())).lookingAt() ? 36 : type) {
            case 3: {
                ImageMessageSender image = new ImageMessageSender();
                image.setCompressing(false);
                image.setNeedWaitingFileTransfer(true);
                message = image;
                break;
            }
            case 36:
            case 56: {
                // a reply again: the text it adds, and the name and text it quotes
                FileMessageSender reply = new FileMessageSender();
                String shown = info.getDisplayMsg() == null ? "" : info.getDisplayMsg();
                reply.setFileName(StringUtil.unescapeXml(StringUtil.trimLineBreaks(shown)));
                Matcher quoted = MessageUtil.replyPattern.matcher(shown);
                if (quoted.find()) {
                    String[] nameAndText = StringUtil.unescapeXmlWithNewlines(quoted.group(1)).split(";", 2);
                    reply.setLocalPath(nameAndText[0]);
                    reply.setImagePath(nameAndText.length > 1 ? nameAndText[1] : "");
                }
                message = reply;
                break;
            }
            case 37:
            case 38: {
                // the file on the file server, from the chat it was shared in
                BosFileMessage file = new BosFileMessage();
                file.setShareFile(info.getFileShareFile());
                file.setFromImid(info.getChatId());
                file.setFromType(info.getChatType());
                message = file;
                break;
            }
            case 14: {
                ShareMessageSender share = new ShareMessageSender();
                share.setShareMessage(info.getShareMessage());
                message = share;
                break;
            }
            default: {
                TextMessageSender text = new TextMessageSender();
                text.setMessage(info.getDisplayMsg());
                message = text;
                break;
            }
        }
        message.setReceipt(info.getDisplayMsgType() == 55 || info.getDisplayMsgType() == 56);
        return message;
    }

    /**
     * Sends the stored record info from fromId to toId in a chat of msgType (again, after its file
     * was uploaded or it failed). stranger: toId is not a contact of the user.
     */
    public void sendMessage(long fromId, ChatInformation info, long toId, int msgType, boolean stranger, Object verifyResponse) {
        if (info == null) {
            return;
        }
        BaseMessage message = senderFor(info);
        message.setChatInformation(info);
        message.setSenderId(fromId);
        message.setReceiverId(toId);
        message.setChatType(msgType);
        markSending(info);
        MessageSenderManager.getInstance().sendUnitMessage(message);
    }

    public void sendDirectMessage(long fromId, ChatInformation info, long toId) {
        sendMessage(fromId, info, toId, 7, false, null);
    }

    public void sendSimpleMessage(long fromId, ChatInformation info, long toId) {
        sendDirectMessage(fromId, info, toId);
    }

    public void sendFileMessage(long fromId, ChatInformation info, long toId, int msgType, boolean stranger, Object verifyResponse) {
        sendMessage(fromId, info, toId, msgType, stranger, verifyResponse);
    }

    public void sendFileMessageToUid(long fromId, ChatInformation info, long uid) {
        sendMessage(fromId, info, uid, info != null ? info.msgType : 1,
                info != null && ContactManager.getInstance().isStranger(info.msgType, uid), null);
    }

    // ---- forwarding ----

    /**
     * Records that can't be forwarded: not sent yet, failed, or voice messages.
     */
    public int countUnforwardableMessages(List<ChatInformation> infos) {
        int count = 0;
        if (infos != null) {
            for (ChatInformation info : infos) {
                if (!canForward(info)) {
                    count++;
                }
            }
        }
        return count;
    }

    static boolean canForward(ChatInformation info) {
        if (info == null || info.getAudioObject() != null) {
            return false;
        }
        int status = info.sentStatus;
        return !(info.isMsgInOut() && (status == SENDING || status == WAITING_FILE || status == SEND_FAILED));
    }

    /**
     * The messages that forward infos to (chatType, targetId), then the remark as text.
     */
    public List<BaseMessage> buildForwardMessages(List<ChatInformation> infos, int chatType, long targetId, String remark) {
        List<BaseMessage> list = new ArrayList<>();
        if (infos != null) {
            for (ChatInformation info : infos) {
                if (canForward(info)) {
                    BaseMessage message = senderFor(info);
                    // a file is forwarded on the file server (FileTransferTarget) before it is sent
                    if (message instanceof BosFileMessage) {
                        message.setNeedWaitingFileTransfer(true);
                    }
                    list.add(address(message, targetId, chatType));
                }
            }
        }
        if (!TextUtils.isEmpty(remark)) {
            list.add(buildTextMessage(targetId, chatType, remark));
        }
        return list;
    }

    /**
     * Lets the user pick the chats to forward infos to, asks for confirmation (with an optional
     * remark), and sends.
     */
    public void forwardMessages(final SelectActivity activity, final List<ChatInformation> infos, boolean single) {
        if (activity == null || infos == null || infos.isEmpty()) {
            return;
        }
        SelectParameters params = new SelectParameters();
        params.setMode(0);
        params.setSelectType(31);
        // the picker acts on "Done" only with a limit of 1 (ShareMultiTargetSelect); several
        // targets are picked with single select off
        params.setLimit(1);
        params.setSingleSelect(single);
        activity.setSelectCallback(new ForwardCallback(activity, infos));
        ActivityNavigator.startShareMultiTargetSelect(activity, params, null);
    }

    /**
     * Forwards infos one by one, or, merged, as one record of them (the merged-message picker);
     * a single message is forwarded as itself. The picker has no share row, so showShare changes
     * nothing here.
     */
    public void forwardMessages(SelectActivity activity, List<ChatInformation> infos, boolean single, boolean merged, boolean showShare) {
        if (merged && activity != null && infos != null && infos.size() > 1) {
            MergedMessageLogic.getInstance().selectAndForwardList(activity, infos, single, false);
            return;
        }
        forwardMessages(activity, infos, single);
    }

    public void selectAndForward(SelectActivity activity, List<ChatInformation> infos, boolean single, boolean merged, boolean showShare) {
        forwardMessages(activity, infos, single, merged, showShare);
    }

    public void sendMessages(SelectActivity activity, List<ChatInformation> infos, boolean single) {
        forwardMessages(activity, infos, single);
    }

    /**
     * Sends the chosen messages to the chats picked on the selection screens.
     */
    class ForwardCallback implements SelectCallback<Long> {
        final SelectActivity activity;
        final List<ChatInformation> infos;

        ForwardCallback(SelectActivity activity, List<ChatInformation> infos) {
            this.activity = activity;
            this.infos = infos;
        }

        @Override
        public void onSelectFinish(final Activity[] frontActivities, final SparseArray<List<Long>> selected) {
            ShareMultiDialogLogic.getInstance().shareMultiMessages(activity, infos, frontActivities, selected,
                    new ShareMultiDialogLogic.ShareDialogCallback() {
                        @Override
                        public boolean onLeftClick() {
                            return true;
                        }

                        @Override
                        public boolean onRightClick(EditText leaveMsgEdit) {
                            String remark = leaveMsgEdit == null || leaveMsgEdit.getText() == null
                                    ? "" : leaveMsgEdit.getText().toString();
                            List<BaseMessage> messages = new ArrayList<>();
                            for (int i = 0; i < selected.size(); i++) {
                                for (Long target : selected.valueAt(i)) {
                                    messages.addAll(buildForwardMessages(infos, selected.keyAt(i), target, remark));
                                }
                            }
                            MessageSenderManager.getInstance().sendBatch(messages);
                            CommonUtils.showToast(R.string.sendok);
                            if (frontActivities != null) {
                                for (int i = frontActivities.length - 1; i >= 0; i--) {
                                    frontActivities[i].finish();
                                }
                            }
                            return true;
                        }
                    });
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    // ---- menus ----

    /**
     * The long-press menu items that the message's own menu leaves to the common part, each once
     * and under the condition its click handler checks: forwarding when the menu has no forward
     * item yet; recall of one's own sent message; translate (or the original, once translated) and
     * to-do for a text; save to notes; delete (the chat screen deletes; one's own message once it
     * is no longer being sent); more (multi-select). A merged record's view offers none of them.
     */
    public LongClickMenuBuilder appendExtraItems(Context context, ChatInformation info, LongClickMenuBuilder builder, boolean inMergedView) {
        if (builder == null || info == null || inMergedView) {
            return builder;
        }
        List<Integer> types = java.util.Arrays.asList(builder.getTypes());
        if (canForward(info) && !types.contains(0) && !types.contains(29) && !types.contains(35)) {
            builder.addForwardItem();
        }
        if (info.isNotSystemMsg() && info.isRecallableType() && info.canRecall() && !types.contains(2)) {
            builder.addRecallItem();
        }
        if (TranslateLogic.getInstance().isTranslatable(info)) {
            if (TranslateLogic.getInstance().getState(info.getKeyString()) == TranslateLogic.State.SUCCESS) {
                if (!types.contains(32)) {
                    builder.addOriginalItem();
                }
            } else if (!types.contains(31)) {
                builder.addTranslateItem();
            }
            if (!types.contains(37)) {
                builder.addTodoItem();
            }
        }
        if (info.canAddNote() && !types.contains(34)) {
            builder.addNotesItem();
        }
        if (context instanceof Chat && (!info.isMsgInOut() || info.canDelete()) && !types.contains(21)) {
            builder.addDeleteItem();
        }
        if (info.isNotSystemMsg() && !types.contains(23)) {
            builder.addMoreItem();
        }
        return builder;
    }

    public LongClickMenuBuilder buildMenu(Context context, ChatInformation info, LongClickMenuBuilder builder, boolean inMergedView) {
        return appendExtraItems(context, info, builder, inMergedView);
    }

    // ---- opening a chat at a message ----

    /**
     * The text of the message that a reply quotes (it travels in the reply's image-path field):
     * the quoted message's display text. raw false gives it escaped for the message body, as the
     * sender escapes an image path that was set directly.
     */
    public String getImagePath(Context context, ChatInformation quoted, boolean raw) {
        if (quoted == null) {
            return null;
        }
        String text = quoted.getDisplayMsg();
        if (TextUtils.isEmpty(text)) {
            text = quoted.getDisplayText();
        }
        if (text == null) {
            text = "";
        }
        return raw ? text : StringUtil.escapeXml(text);
    }

    /**
     * The sender of the message that a reply quotes (it travels in the reply's local-path field,
     * read back as the name of "name;content"): the quoted sender's name (the user's own, or the
     * contact's as the chat shows him), else the name the record holds, else his imid. raw false
     * gives it escaped as the sender escapes a local path that was set directly.
     */
    public String getLocalPath(Context context, ChatInformation quoted, boolean raw) {
        if (quoted == null) {
            return null;
        }
        long fromId = quoted.getFromId();
        UserAccount me = AccountUtil.getInstance().getNowUser();
        String from = me != null && me.imid == fromId ? me.getDisplayName()
                : ChatPatterns.getNameForMember(quoted.getMsgType(), quoted.getChatId(), fromId);
        if (TextUtils.isEmpty(from)) {
            from = TextUtils.isEmpty(quoted.getDisplayName()) ? String.valueOf(fromId) : quoted.getDisplayName();
        }
        return raw ? from : StringUtil.escapeXmlBasic(from);
    }

    /**
     * Opens the chat (chatType, chatId) at the message with key msgKeyOne (its base id baseMsgId);
     * text is what the user searched.
     */
    public void startChatAtMessage(Activity activity, int requestCode, long chatId, int chatType, long msgKeyOne, long baseMsgId, String text) {
        if (activity == null) {
            return;
        }
        MsgLocationInfo location = new MsgLocationInfo();
        location.setTime(baseMsgId);
        location.setExtraIds(String.valueOf(msgKeyOne));
        Intent intent = new Intent(activity, Chat.class);
        intent.putExtra("chatUserImid", chatId);
        intent.putExtra("chat_intent_type", chatType);
        intent.putExtra("msg_location_info", location);
        intent.putExtra("from_chat_search", true);
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra("search_text", text);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public void locateChatMessage(Activity activity, int requestCode, long chatId, int chatType, long msgKeyOne, long baseMsgId, String text) {
        startChatAtMessage(activity, requestCode, chatId, chatType, msgKeyOne, baseMsgId, text);
    }

    public void openMessageLocation(Activity activity, int requestCode, long chatId, int chatType, long msgKeyOne, long baseMsgId, String text) {
        startChatAtMessage(activity, requestCode, chatId, chatType, msgKeyOne, baseMsgId, text);
    }

    /**
     * Opens the chat (chatType, chatId) at the message with key msgKeyOne (its base id baseMsgId)
     * from any context.
     */
    public void openChat(Context context, long chatId, int chatType, long baseMsgId, long msgKeyOne) {
        if (context == null) {
            return;
        }
        MsgLocationInfo location = new MsgLocationInfo();
        location.setTime(baseMsgId);
        location.setExtraIds(String.valueOf(msgKeyOne));
        Intent intent = new Intent(context, Chat.class);
        intent.putExtra("chatUserImid", chatId);
        intent.putExtra("chat_intent_type", chatType);
        intent.putExtra("msg_location_info", location);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the chat at one message from any context (a search hit), in the argument order of
     * locateChatMessage.
     */
    public void openChatAtMessage(Context context, long chatId, int chatType, long msgKeyOne, long baseMsgId) {
        openChat(context, chatId, chatType, baseMsgId, msgKeyOne);
    }

    public void locateChatMessage(Activity activity, long chatId, int chatType, long msgKeyOne, long baseMsgId) {
        startChatAtMessage(activity, 0, chatId, chatType, msgKeyOne, baseMsgId, null);
    }

    // ---- names ----

    public String getChatName(int chatType, long chatId) {
        return ConversationLogic.getInstance().getConversationName(chatType, chatId);
    }

    /**
     * The open chat as statistics name it: "id#type".
     */
    public String getReportTag() {
        return chatId + "#" + chatType;
    }

    public String getStatPrefix() {
        return getReportTag();
    }
}
