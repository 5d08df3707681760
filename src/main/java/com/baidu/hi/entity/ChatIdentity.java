/*
 * Holds the state of one chat conversation as public fields that callers read and write directly:
 * identity and display text, read and unread markers, pin and mute flags, the draft, and pending
 * @, receipt and follow notices. copy builds a detached instance that carries every field except
 * the messages.
 */
package com.baidu.hi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天会话实体类
 */
public class ChatIdentity {

    public int type;

    public long chatId;

    public String username;

    public String displayName;

    public int showType;

    public String avatarUrl;

    public String title;

    public String subTitle;

    public long lastRead;

    public long timestamp;

    public int unreadCount;

    public long version;

    /**
     * The field is final, so the list itself is never replaced; each instance starts with its own
     * empty list, which callers fill or clear in place.
     */
    public final List<ChatMessage> messages = new ArrayList<ChatMessage>();

    // 是否已经设置会话置顶
    public boolean isTopSet;

    // 是否显示会话置顶
    public boolean isTop;

    // 会话置顶时间
    public long topTime;

    // 最后更新时间
    public String lastUpdateTime;

    //BigV最后一条聊天记录
    public String bigVLastMessage;

    // 会话免打扰
    public boolean isNoDisturb;

    //草稿内容
    public String draftContent;

    //是否接收新消息
    public boolean receiveNewMessage;

    // 有未读的@消息, 及其消息id
    public boolean isGroupAt;

    public String groupAtMsgIds;

    // 有未读的回执消息, 及其消息id
    public boolean isReceipt;

    public String receiptMsgIds;

    // 被关注, 及关注的消息id
    public boolean isFollowMe;

    public String followMsgIds;

    // 已读到的消息 (s_basemsgid)
    public long lastReadSubmit;

    // 最后收到的消息及其时间
    public long lastRecv;

    public String lastRecvTime;

    public ChatIdentity() {
    }

    /**
     * Copies field by field into a new instance whose messages list stays empty, so message
     * changes on either conversation never reach the other; strings are shared as references.
     */
    public ChatIdentity copy() {
        ChatIdentity newIdentity = new ChatIdentity();

        newIdentity.type = this.type;
        newIdentity.chatId = this.chatId;
        newIdentity.username = this.username;
        newIdentity.displayName = this.displayName;
        newIdentity.showType = this.showType;
        newIdentity.avatarUrl = this.avatarUrl;
        newIdentity.title = this.title;
        newIdentity.subTitle = this.subTitle;
        newIdentity.lastRead = this.lastRead;
        newIdentity.timestamp = this.timestamp;
        newIdentity.unreadCount = this.unreadCount;
        newIdentity.version = this.version;

        newIdentity.isTopSet = this.isTopSet;
        newIdentity.isTop = this.isTop;
        newIdentity.topTime = this.topTime;
        newIdentity.lastUpdateTime = this.lastUpdateTime;
        newIdentity.bigVLastMessage = this.bigVLastMessage;
        newIdentity.isNoDisturb = this.isNoDisturb;
        newIdentity.draftContent = this.draftContent;
        newIdentity.receiveNewMessage = this.receiveNewMessage;
        newIdentity.isGroupAt = this.isGroupAt;
        newIdentity.groupAtMsgIds = this.groupAtMsgIds;
        newIdentity.isReceipt = this.isReceipt;
        newIdentity.receiptMsgIds = this.receiptMsgIds;
        newIdentity.isFollowMe = this.isFollowMe;
        newIdentity.followMsgIds = this.followMsgIds;
        newIdentity.lastReadSubmit = this.lastReadSubmit;
        newIdentity.lastRecv = this.lastRecv;
        newIdentity.lastRecvTime = this.lastRecvTime;

        return newIdentity;
    }

    /**
     * The same copy: every field but the messages.
     */
    public ChatIdentity copyWithoutMessages() {
        // Delegates to copy, so the two always match; a field added to the class needs its own
        // line in copy to reach either result.
        return copy();
    }
}
