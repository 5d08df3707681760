/*
 * Serializable entity describing a read-receipt notification for one message: who sent it, who
 * read it, the chat, the message ids, the remaining unread count and a time. isTheSender is
 * computed each call by comparing the sender with the logged-in account, while isTheReader is a
 * flag set from outside. getJson renders the numeric fields as a JSON object string and logs it on
 * every call.
 */
package com.baidu.hi.receipt;

import com.baidu.hi.BaseEntity;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.Serializable;

public class MsgReceiptReadNotify extends BaseEntity implements Serializable {
    private static final String TAG = "MsgReceiptReadNotify";

    /**
     * Public and written directly rather than through an accessor; printed by toString but not
     * included in getJson.
     */
    public long msgKeyOne;

    private long sender;

    private long reader;

    private long chatId;

    private int chatType;

    private long msgId2;

    private long sBaseMsgId;

    private int unReadCount;

    private long time;

    /**
     * getJson builds its string from the other fields and does not read this one; only toString
     * shows it.
     */
    private String json;

    /**
     * Plain stored flag, unlike isTheSender, which is derived.
     */
    private boolean isTheReader;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * True only when sender equals the current account's imid, looked up fresh on each call, so
     * the result follows account changes.
     */
    public boolean isTheSender() {
        return this.sender == AccountUtil.getInstance().getImid();
    }

    public boolean isTheReader() {
        return isTheReader;
    }

    public void setTheReader(boolean theReader) {
        this.isTheReader = theReader;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public long getMsgId2() {
        return msgId2;
    }

    public void setMsgId2(long msgId2) {
        this.msgId2 = msgId2;
    }

    public long getsBaseMsgId() {
        return sBaseMsgId;
    }

    public void setsBaseMsgId(long sBaseMsgId) {
        this.sBaseMsgId = sBaseMsgId;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public long getReader() {
        return reader;
    }

    public void setReader(long reader) {
        this.reader = reader;
    }

    /**
     * Concatenates the values unquoted, giving valid JSON because every field here is numeric; for
     * sender 10, reader 20 and the rest zero it yields {"sender":10, "reader":20, "chatId":0,
     * ...}. msgKeyOne and isTheReader are not part of it.
     */
    public String getJson() {
        String result = "{" +
                "\"sender\":" + sender +
                ", \"reader\":" + reader +
                ", \"chatId\":" + chatId +
                ", \"chatType\":" + chatType +
                ", \"msgId2\":" + msgId2 +
                ", \"sBaseMsgId\":" + sBaseMsgId +
                ", \"unReadCount\":" + unReadCount +
                ", \"time\":" + time +
                '}';
        // Logs on every call, so calling this in a loop writes one log line per call.
        LogUtil.I(TAG, "RECEIPT::getJson:: json-> " + result);
        return result;
    }

    @Override
    public String toString() {
        return "MsgReceiptReadNotify{" +
                "msgKeyOne=" + msgKeyOne +
                ", sender=" + sender +
                ", reader=" + reader +
                ", chatId=" + chatId +
                ", chatType=" + chatType +
                ", msgId2=" + msgId2 +
                ", sBaseMsgId=" + sBaseMsgId +
                ", unReadCount=" + unReadCount +
                ", time=" + time +
                ", json='" + json + '\'' +
                ", isTheReader=" + isTheReader +
                '}';
    }

}
