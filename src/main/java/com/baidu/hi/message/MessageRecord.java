/*
 * Holds a message's two identifiers and a timestamp as plain mutable fields.
 */
package com.baidu.hi.message;

public class MessageRecord {
    private long msgId;

    private int messageId;

    private long time;// 时间戳

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    /**
     * Returns the stored int widened to long.
     */
    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setTime(final long time) {
        this.time = time;
    }
}
