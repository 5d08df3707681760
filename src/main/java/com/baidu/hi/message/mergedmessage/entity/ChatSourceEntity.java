/*
 * Serializable holder of the source chat's id, type and name, plus the ids of the messages taken
 * from it.
 */
package com.baidu.hi.message.mergedmessage.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat the messages of a merged message come from, and the ids of those messages.
 */
public class ChatSourceEntity implements Serializable {
    private long chatId;
    private int chatType;
    private String name;
    /**
     * Starts as an empty list; setMsgIds puts in the given list as it is, even null, and getMsgIds
     * hands out this same list, so edits to it change the entity.
     */
    private List<Long> msgIds = new ArrayList<>();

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Long> getMsgIds() {
        return msgIds;
    }

    public void setMsgIds(List<Long> msgIds) {
        this.msgIds = msgIds;
    }
}
