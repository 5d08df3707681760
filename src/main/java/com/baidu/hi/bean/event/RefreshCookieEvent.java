package com.baidu.hi.bean.event;

import com.baidu.hi.BaseEvent;

/**
 * Bus event.
 */
public class RefreshCookieEvent extends BaseEvent {
}

