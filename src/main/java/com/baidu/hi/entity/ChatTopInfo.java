/*
 * Marks one conversation as pinned, keyed by chat id and chat type, with the pin flag, the time it
 * was pinned and a display name. Equality and hashing use only the key, so a set or map treats two
 * records of the same chat as one entry whatever their pin state, time or name.
 */
package com.baidu.hi.entity;

/**
 * 消息置顶实体类
 */
public class ChatTopInfo {
    private long chatId;
    private int chatType;
    /**
     * Defaults to 0, and topTime likewise, whenever a constructor does not set them.
     */
    private int top = 0;
    private long topTime = 0;
    private String name;

    public ChatTopInfo() {

    }

    public ChatTopInfo(long chatId, int chatType) {
        this.chatId = chatId;
        this.chatType = chatType;
    }

    public ChatTopInfo(long chatId, int chatType, int isTop, long topTime) {
        this.chatId = chatId;
        this.chatType = chatType;
        this.top = isTop;
        this.topTime = topTime;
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

    public int getTop() {
        return top;
    }

    public void setTop(int isTop) {
        this.top = isTop;

    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // The name is left out of the text.
        return " chatId = " + chatId + ", chatType = " + chatType + ", isTop = " + top + ", topTime = " + topTime;
    }

    /**
     * Only chatId and chatType decide equality; top, topTime and name are ignored, which keeps
     * equals consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ChatTopInfo that = (ChatTopInfo) o;

        return chatId == that.chatId && chatType == that.chatType;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves; for chatId 1 and
        // chatType 2 this gives 1, then 31 * 1 + 2 = 33.
        int result = (int) (chatId ^ (chatId >>> 32));
        result = 31 * result + chatType;
        return result;
    }
}
