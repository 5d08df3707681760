/*
 * Serializable holder of one forwarded message: its id, the sender's id, name and type, the body
 * text and a timestamp.
 */
package com.baidu.hi.message.mergedmessage.entity;

import java.io.Serializable;

/**
 * One message inside a merged message.
 */
public class SubMessage implements Serializable {
    private long msgId;
    /**
     * Numeric fields start at 0 and strings at null until set.
     */
    private long from;
    private String fromName;
    private int fromType;
    private String msgBody;
    /**
     * Kept as a string, unlike the numeric ids; nothing here parses or checks its format.
     */
    private String timestamp;

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public int getFromType() {
        return fromType;
    }

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
