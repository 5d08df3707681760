package com.baidu.hi.bean.event;

import com.baidu.hi.BaseEvent;

/**
 * Bus event: a notification (new-feature flag) of the given id was posted.
 */
public class PostNotificationEvent extends BaseEvent {

    public final long id;

    public PostNotificationEvent(long id) {
        this.id = id;
    }
}

