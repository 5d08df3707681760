/*
 * Gives InboxLocator the conversations and the unread total it searches; scrollToPosition takes an
 * index into getInboxList, and InboxLocator passes 0 for the top.
 */
package com.baidu.hi.common.inbox;

import com.baidu.hi.entity.Conversation;

import java.util.List;

/**
 * The conversation list that InboxLocator moves through.
 */
public interface InboxListView {
    List<Conversation> getInboxList();

    int getTotalUnreadCount();

    int getInboxCount();

    int getVisibleInboxCount();

    int getHeaderCount();

    void scrollToPosition(int position, boolean doubleClick);
}
