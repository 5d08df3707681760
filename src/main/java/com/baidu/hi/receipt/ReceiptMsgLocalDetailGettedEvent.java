package com.baidu.hi.receipt;

import com.baidu.hi.BaseEvent;

/**
 * The local part of a receipt detail page: the text of the message the receipt is for and the
 * time it was sent, as shown.
 */
public class ReceiptMsgLocalDetailGettedEvent extends BaseEvent {
    private String content;
    private String time;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "ReceiptMsgLocalDetailGettedEvent{content=" + content + ", time=" + time + '}';
    }
}
