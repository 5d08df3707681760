/*
 * Event carrying the address of a failed web page; the address is fixed at construction and is not
 * checked for null.
 */
package com.baidu.hi.proxy.event;

import com.baidu.hi.BaseEvent;

/**
 * 地址为 url 的网页出错。
 */
public class WebErrorEvent extends BaseEvent {

    private final String url;

    public WebErrorEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
