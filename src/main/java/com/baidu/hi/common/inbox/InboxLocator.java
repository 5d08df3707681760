package com.baidu.hi.common.inbox;

import com.baidu.hi.entity.Conversation;

import java.util.List;

/**
 * 自动定位: each double tap on the conversation tab moves the list to the next conversation with
 * unread messages, wrapping around at the end. Without any unread conversation the list goes to
 * the top.
 */
public class InboxLocator implements InboxPositionListener {

    private final InboxListView listView;

    /**
     * Index in the inbox list where the next search starts.
     */
    private int savedPosition = 0;

    public InboxLocator(InboxListView listView) {
        this.listView = listView;
    }

    @Override
    public void onDoubleClick(boolean doubleClick) {
        List<Conversation> inboxList = listView.getInboxList();
        int size = inboxList.size();
        if (size == 0 || listView.getTotalUnreadCount() <= 0) {
            savedPosition = 0;
            listView.scrollToPosition(0, doubleClick);
            return;
        }
        int start = savedPosition < size ? savedPosition : 0;
        for (int i = 0; i < size; i++) {
            int index = (start + i) % size;
            Conversation conversation = inboxList.get(index);
            if (conversation.getUnreadCount() > 0 || conversation.getMarkedUnreadCount() > 0) {
                savedPosition = index + 1;
                listView.scrollToPosition(index, doubleClick);
                return;
            }
        }
        // The total counts unread messages that no listed conversation shows: go to the top.
        savedPosition = 0;
        listView.scrollToPosition(0, doubleClick);
    }

    @Override
    public void setSavedPosition(int position) {
        savedPosition = position;
    }
}
