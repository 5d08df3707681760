package com.baidu.hi.logic;

import com.baidu.hi.entity.ChatMessage;

/**
 * What the chat list asks about the open chat: its type, and whether a message in it is still
 * unread.
 */
public class ChatLogicHolder {

    private static volatile ChatLogicHolder instance;

    private ChatLogicHolder() {
    }

    public static ChatLogicHolder getInstance() {
        if (instance == null) {
            synchronized (ChatLogicHolder.class) {
                if (instance == null) {
                    instance = new ChatLogicHolder();
                }
            }
        }
        return instance;
    }

    public int getChatType() {
        return MessageLogic.getInstance().getChatType();
    }

    /**
     * A message that arrived and whose unread mark was not handled yet.
     */
    public boolean isUnreadMessage(ChatMessage message) {
        return message != null && !message.unreadHandled;
    }
}
