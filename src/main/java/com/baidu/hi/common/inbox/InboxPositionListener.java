package com.baidu.hi.common.inbox;

/**
 * Moves the conversation list to the next conversation with unread messages.
 */
public interface InboxPositionListener {
    void onDoubleClick(boolean doubleClick);

    void setSavedPosition(int position);
}
