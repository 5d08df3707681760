/*
 * Serializable holder of the target chat's id and type; both stay 0 until their setters are
 * called.
 */
package com.baidu.hi.message.mergedmessage.entity;

import java.io.Serializable;

/**
 * The chat a merged message is forwarded to.
 */
public class ChatDestinationEntity implements Serializable {
    private long chatId;
    private int chatType;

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
}
