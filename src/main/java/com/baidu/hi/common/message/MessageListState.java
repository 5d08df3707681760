/*
 * Carries a message-list update as a transaction notification. It holds a source type and an event
 * type, both defaulting to 1, a main list of chat items, and a separate forward list. Both lists
 * are built from MessageChat rows through MessageLogic, or the main list is filled one item at a
 * time.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.transaction.TransactionNotification;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.logic.MessageLogic;

import java.util.ArrayList;
import java.util.List;

public class MessageListState extends TransactionNotification {
    private int sourceType = 1;
    private int eventType = 1;

    public List<ChatInformation> getForwardList() {
        return forwardList;
    }

    /**
     * Null or empty input leaves the previous forward list untouched, which may still be null;
     * rows are converted with both flags false.
     */
    public void loadForwardList(List<MessageChat> list) {
        if (list != null && !list.isEmpty()) {
            forwardList = MessageLogic.getInstance().toChatInformationList(list, false, false);
        }
    }

    public void setEventType(int type) {
        eventType = type;
    }

    public int getEventType() {
        return eventType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Ignores null and creates the list lazily on first use.
     */
    public void addMessage(ChatInformation chatInformation) {
        if (chatInformation != null) {
            if (messageList == null) {
                messageList = new ArrayList<>();
            }
            messageList.add(chatInformation);
        }
    }

    /**
     * Null or empty input keeps the current list rather than clearing it; edge is passed as the
     * converter's second flag.
     */
    public void replaceMessages(List<MessageChat> list, Boolean edge) {
        if (list != null && !list.isEmpty()) {
            messageList = MessageLogic.getInstance().toChatInformationList(list, edge, false);
        }
    }

    /**
     * Same lazy creation as addMessage, but converts one row first.
     */
    public void appendMessage(MessageChat messageChat) {
        if (messageChat != null) {
            if (messageList == null) {
                messageList = new ArrayList<>();
            }
            ChatInformation chatInformation = MessageLogic.getInstance().toChatInformation(messageChat, false, false);
            messageList.add(chatInformation);
        }
    }

    /**
     * A list that was never created counts as empty.
     */
    public boolean isMessageListEmpty() {
        return messageList == null || messageList.isEmpty();
    }
    private List<ChatInformation> messageList;
    private List<ChatInformation> forwardList;

    /**
     * Returns null until a message has been added or a non-empty list supplied.
     */
    public List<ChatInformation> getList() {
        return messageList;
    }

}
