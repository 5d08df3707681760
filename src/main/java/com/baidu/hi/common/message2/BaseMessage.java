/*
 * Holds the shared state of an outgoing message: sender, receiver, chat type, flags, and the built
 * MessageChat and ChatInformation. Subclasses turn that state into stored entities through
 * createEntity and createChatInformation. fillEntity then stamps a built entity with status,
 * receipt fields, a time-based sequence and ids from a local message record. Start and end mark
 * pairs record wait, process and send durations, and messages sort by the msgKeyOne of their chat
 * record.
 */
package com.baidu.hi.common.message2;

import android.support.annotation.NonNull;

import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.MessageOperationLogic;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.message.MessageRecord;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DateUtils;

public abstract class BaseMessage implements Comparable {

    private long senderId;
    private long receiverId;
    private int chatType;
    private boolean isReceipt;//是否发送回执消息
    private boolean isNeedResend;
    private boolean isNeedWaitingFileTransfer;//是否需要等待文件转存
    private MessageChat messageChat;
    private ChatInformation chatInformation;
    private VerifyResponse verifyResponse;
    private long waitStartTime;
    private long processStartTime; //处理开始时间
    private long sendStartTime; //发送开始时间
    private long waitDuration; //等待耗时
    private long processDuration; //处理耗时
    private long sendDuration; //发送耗时
    /**
     * Send mode defaults to 1; MessageSenderManager's retrying send path sets 2.
     */
    private int sendMode = 1; //发送方式

    public boolean isNeedWaitingFileTransfer() {
        return isNeedWaitingFileTransfer;
    }

    public void setNeedWaitingFileTransfer(boolean needWaitingFileTransfer) {
        isNeedWaitingFileTransfer = needWaitingFileTransfer;
    }

    public boolean isNeedResend() {
        return isNeedResend;
    }

    public void setNeedResend(boolean needResend) {
        isNeedResend = needResend;
    }

    boolean isReceipt() {
        return isReceipt;
    }

    public void setReceipt(boolean receipt) {
        isReceipt = receipt;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public MessageChat getMessageChat() {
        return messageChat;
    }

    public void setMessageChat(MessageChat messageChat) {
        this.messageChat = messageChat;
    }

    public ChatInformation getChatInformation() {
        return chatInformation;
    }

    public void setChatInformation(ChatInformation chatInformation) {
        this.chatInformation = chatInformation;
    }

    public VerifyResponse getVerifyResponse() {
        return verifyResponse;
    }

    public void setVerifyResponse(VerifyResponse verifyResponse) {
        this.verifyResponse = verifyResponse;
    }

    //创建消息实体（存储的消息实体）
    public abstract MessageChat createEntity();

    //创建聊天实体（存储的聊天实体）
    public abstract ChatInformation createChatInformation(MessageChat messageChat, long time);

    //获取回执标志
    long getReceiptValue() {
        return isReceipt() ? 2L : 0L;
    }

    //获取默认的扩展字段
    int getExtraFlag() {
        return 0;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        // Throws ClassCastException for anything that is not a BaseMessage.
        return compareChatInfo((BaseMessage) another);
    }

    public void markWaitStart() {
        waitStartTime = System.currentTimeMillis();
    }

    public void markWaitEnd() {
        // Each end mark subtracts its matching start mark, so start must be called first; with no
        // start the field is 0 and the duration becomes the current epoch time in milliseconds.
        waitDuration = System.currentTimeMillis() - waitStartTime;
    }

    public void markProcessStart() {
        processStartTime = System.currentTimeMillis();
    }

    public void markProcessEnd() {
        processDuration = System.currentTimeMillis() - processStartTime;
    }


    public void markSendStart() {
        sendStartTime = System.currentTimeMillis();
    }

    public void markSendEnd() {
        sendDuration = System.currentTimeMillis() - sendStartTime;
    }

    public long getWaitDuration() {
        return waitDuration;
    }

    public long getProcessDuration() {
        return processDuration;
    }

    public long getSendDuration() {
        return sendDuration;
    }

    public int getSendMode() {
        return sendMode;
    }

    public void setSendMode(int sendMode) {
        this.sendMode = sendMode;
    }

    public MessageChat fillEntity(ChatInformation chatInfo, MessageChat msg) {
        // chatInfo must be non-null, as its chatKind and receiptType are read; the payload is
        // Beijing wall-clock time as text, while sequence, key and ids all derive from one server
        // time read.
        final long currentTime = DateUtils.getBeijingTimeMillis();

        final long serverTime = ServerTimeLogic.getInstance().getServerTime();
        final MessageRecord messageRecord = MessageOperationLogic.getInstance().createLocalMessage(serverTime);
        if (isNeedWaitingFileTransfer) {
            msg.setSentStatus(5);
        } else {
            msg.setSentStatus(4);
        }
        msg.receiptMode = chatInfo.chatKind;
        // Receipt type is copied only when the receipt mode just set makes a receipt required;
        // otherwise the entity keeps its existing receipt type.
        if (msg.isReceiptRequired()) {
            msg.receiptType = chatInfo.receiptType;
        }

        msg.setPayload(DateUtils.formatTimeMillis(currentTime, "yyyy-MM-dd HH:mm:ss"));
        msg.setMsgSequence(String.valueOf(serverTime));
        // Shifting left by 20 multiplies the server time by 1048576, leaving the low 20 bits zero;
        // a server time of 3 gives a key of 3145728.
        msg.setMsgKeyOne(serverTime << 20);
        msg.setBaseMessageId(messageRecord.getMsgId());
        msg.setMessageId(messageRecord.getMessageId());
        return msg;
    }

    public boolean needsFileTransferCheck() {
        // Chat types 7, 6 and 2 return false without asking ContactManager; any other type depends
        // on whether ContactManager reports that receiver enabled.
        return (chatType != 7)
                && (chatType != 6)
                && (chatType != 2)
                && (ContactManager.getInstance().isEnabled(getChatType(), getReceiverId()));
    }

    //获取两个baseMessage类的compareto的值
    public int compareChatInfo(BaseMessage another) {
        // Orders by the msgKeyOne of each chat record; if either record is missing the pair counts
        // as equal.
        if ((getChatInformation() != null) && (another.getChatInformation() != null)) {
            return CommonUtils.compare(getChatInformation().getMsgKeyOne(),
                    another.getChatInformation().getMsgKeyOne());
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "BaseMessage{"
                + "senderId=" + senderId
                + ", receiverId=" + receiverId
                + ", chatType=" + chatType
                + ", isReceipt=" + isReceipt
                + ", isNeedWaitingFileTransfer=" + isNeedWaitingFileTransfer
                + '}';
    }
}
