/*
 * Event carrying the result of loading a message's receipt detail. For group chats it holds the
 * read and unread people as lists of person arrays plus their total counts; for a one-to-one chat
 * it holds the receiver and whether they read it. It also carries the chat it belongs to, the
 * older chat information the detail screen reloads with, and success and deleted flags. It is a
 * plain holder: every field is set and read through its accessor with no checks.
 */
package com.baidu.hi.receipt;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;

import java.util.List;

public class ReceiptMsgDetailGettedEvent extends BaseEvent {
    /**
     * Each list element is an array of people; the detail screen passes these lists straight to
     * its grid adapters.
     */
    private List<ReceiptDetailPersonData[]> unReads;
    private List<ReceiptDetailPersonData[]> reads;
    private ChatInformation chatInformation;
    /**
     * Kept separately from chatInformation; the detail screen stores this one and reloads with it
     * on refresh.
     */
    private ChatInformation oldChatInformation;
    private ReceiptDetail detail;
    private boolean isReaded;
    /**
     * A total set by the producer, not derived from the lists; the detail screen shows it only
     * when the matching list is non-empty.
     */
    private int readCount;
    private int unreadCount;
    /**
     * The single receiver in a one-to-one chat, shown together with isReaded.
     */
    private Friend friends;
    private boolean isSuccess;
    private boolean isDeleted;

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public ChatInformation getOldChatInformation() {
        return oldChatInformation;
    }

    public void setOldChatInformation(ChatInformation oldChatInformation) {
        this.oldChatInformation = oldChatInformation;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Friend getFriends() {
        return friends;
    }

    public void setFriends(Friend friends) {
        this.friends = friends;
    }

    public boolean isReaded() {
        return isReaded;
    }

    public void setReaded(boolean readed) {
        isReaded = readed;
    }

    public List<ReceiptDetailPersonData[]> getReads() {
        return reads;
    }

    public void setReads(List<ReceiptDetailPersonData[]> reads) {
        this.reads = reads;
    }

    public List<ReceiptDetailPersonData[]> getUnReads() {
        return unReads;
    }

    public void setUnReads(List<ReceiptDetailPersonData[]> unReads) {
        this.unReads = unReads;
    }

    public ChatInformation getChatInformation() {
        return chatInformation;
    }

    public void setChatInformation(ChatInformation chatInformation) {
        this.chatInformation = chatInformation;
    }

    public ReceiptDetail getDetail() {
        return detail;
    }

    public void setDetail(ReceiptDetail detail) {
        this.detail = detail;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    /**
     * Lists most fields but leaves out oldChatInformation and isDeleted.
     */
    @Override
    public String toString() {
        return "ReceiptMsgDetailGettedEvent{" +
                "isSuccess=" + isSuccess +
                ", unReads=" + unReads +
                ", reads=" + reads +
                ", chatInformation=" + chatInformation +
                ", detail=" + detail +
                ", isReaded=" + isReaded +
                ", readCount=" + readCount +
                ", unreadCount=" + unreadCount +
                ", friends=" + friends +
                '}';
    }
}
