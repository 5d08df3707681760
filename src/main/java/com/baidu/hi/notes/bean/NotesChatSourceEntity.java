package com.baidu.hi.notes.bean;

import java.util.List;

/**
 * The chat a note was made from: chat id and type, its name and the message.
 */
public class NotesChatSourceEntity {
    private long chatId;
    private int chatType;
    private String chatName;
    private long chatMsgId;
    private List<Long> imgIds;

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

    public String getChatName() {
        return chatName;
    }

    public void setChatName(String chatName) {
        this.chatName = chatName;
    }

    public long getChatMsgId() {
        return chatMsgId;
    }

    public void setChatMsgId(long chatMsgId) {
        this.chatMsgId = chatMsgId;
    }

    /**
     * Ids of the chat images, one for each file of the note in the same order.
     */
    public List<Long> getImgIds() {
        return imgIds;
    }

    public void setImgIds(List<Long> imgIds) {
        this.imgIds = imgIds;
    }
}
