/*
 * Immutable event asking a web page to refresh, carrying whether authentication has finished.
 */
package com.baidu.hi.proxy.event;

import com.baidu.hi.BaseEvent;

/**
 * 请网页刷新；authed 表示认证是否已完成（未完成时网页只重试一次）。
 */
public class WebRefreshEvent extends BaseEvent {

    private final boolean authed;

    public WebRefreshEvent(boolean authed) {
        this.authed = authed;
    }

    public boolean isAuthed() {
        return authed;
    }
}
