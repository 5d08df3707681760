package com.baidu.hi.group.otto;

import com.baidu.hi.BaseEvent;

/**
 * The server's answer to a routed app message: seq of the route command it answers, and the data
 * the app sent back.
 */
public class AppRouteResponseEvent extends BaseEvent {

    public int seq;

    public String data;

    public AppRouteResponseEvent(int seq, String data) {
        this.seq = seq;
        this.data = data;
    }
}
