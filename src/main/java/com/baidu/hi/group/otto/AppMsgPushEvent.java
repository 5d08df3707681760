package com.baidu.hi.group.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.group.app.push.AppPushMsg;

/**
 * A message pushed by a group app, with the app's unread count after it arrived.
 */
public class AppMsgPushEvent extends BaseEvent {

    public AppPushMsg appPushMsg;

    public int unreadCount;

    public AppMsgPushEvent(AppPushMsg appPushMsg, int unreadCount) {
        this.appPushMsg = appPushMsg;
        this.unreadCount = unreadCount;
    }
}
