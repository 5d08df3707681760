/*
 * Tracks a multi-select of chat messages: the message that was long-pressed and two parallel
 * lists, one of the selected messages and one of their ids. addSelected and removeSelected keep
 * both lists in step, and the getters return the live lists themselves, so edits made by callers
 * change this selection.
 */
package com.baidu.hi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选消息
 */
public class MsgBatchSelectInfo {

    private ChatInformation longClickedMsg;

    private final List<ChatInformation> batchSelectMessages = new ArrayList<>();

    private final List<Long> batchSelectMessageIds = new ArrayList<>();

    public void setLongClickedMsg(ChatInformation longClickedMsg) {
        this.longClickedMsg = longClickedMsg;
    }

    public boolean canSelectMore() {
        // The cap is 100 messages. addSelected does not check it, so callers test this first.
        return batchSelectMessages.size() < 100;
    }

    public boolean addSelected(ChatInformation chatInformation) {
        if (chatInformation == null) {
            return false;
        }
        // ArrayList.add returns true, so both lists grow together. Adding the same message twice
        // stores it twice.
        return batchSelectMessages.add(chatInformation)
                && batchSelectMessageIds.add(chatInformation.getMsgId());
    }

    public boolean removeSelected(ChatInformation chatInformation) {
        if (chatInformation == null) {
            return false;
        }
        // The id is removed only if the message was found. Boxing to Long selects remove(Object),
        // so the id is matched by value rather than used as an index.
        return batchSelectMessages.remove(chatInformation)
                && batchSelectMessageIds.remove(Long.valueOf(chatInformation.getMsgId()));
    }

    public List<Long> getSelectedMessageIds() {
        return batchSelectMessageIds;
    }

    public List<ChatInformation> getSelectedMessages() {
        return batchSelectMessages;
    }

    @Override
    public String toString() {
        return "MsgBatchSelectInfo{" +
                "longClickedMsg=" + longClickedMsg +
                ", batchSelectChatInformations=" + batchSelectMessages +
                '}';
    }
}
