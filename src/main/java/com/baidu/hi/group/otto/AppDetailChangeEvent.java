package com.baidu.hi.group.otto;

import com.baidu.hi.BaseEvent;

/**
 * Posted when the cached apps of a group changed.
 */
public class AppDetailChangeEvent extends BaseEvent {

    public long gid;

    public AppDetailChangeEvent(long gid) {
        this.gid = gid;
    }
}
