package com.baidu.hi.beep.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted when the corp authentication changed, so that the application list is loaded again.
 */
public class RefreshEapp extends BaseEvent {
}
