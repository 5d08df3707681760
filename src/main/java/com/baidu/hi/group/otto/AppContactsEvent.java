package com.baidu.hi.group.otto;

import com.baidu.hi.BaseEvent;

/**
 * Posted when the unread counts of the group contacts apps were refreshed; contactsUnreadCount is
 * their sum over all groups.
 */
public class AppContactsEvent extends BaseEvent {

    public int contactsUnreadCount;

    public AppContactsEvent(int contactsUnreadCount) {
        this.contactsUnreadCount = contactsUnreadCount;
    }
}
