package com.baidu.hi.group.otto;

import com.baidu.hi.BaseEvent;

/**
 * Posted when the unread counts of apps changed and the unread badges should be redrawn.
 */
public class AppUnreadChangeEvent extends BaseEvent {
}
