package com.baidu.hi.eapp.event;

import android.text.SpannableStringBuilder;
import com.baidu.hi.BaseEvent;

/**
 * Posted to put the text of a recalled message back into the input box of its chat.
 */
public class RecallMsgEditAgainEvent extends BaseEvent {
    private final long chatId;
    private final int msgType;
    private final SpannableStringBuilder content;

    public RecallMsgEditAgainEvent(long chatId, int msgType, SpannableStringBuilder content) {
        this.chatId = chatId;
        this.msgType = msgType;
        this.content = content;
    }

    public long getChatId() {
        return chatId;
    }

    public int getMsgType() {
        return msgType;
    }

    public SpannableStringBuilder getContent() {
        return content;
    }
}
