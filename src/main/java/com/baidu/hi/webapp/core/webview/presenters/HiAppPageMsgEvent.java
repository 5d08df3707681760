package com.baidu.hi.webapp.core.webview.presenters;

import com.baidu.hi.BaseEvent;

/**
 * A message one web app page sends to the pages of the same host.
 */
public class HiAppPageMsgEvent extends BaseEvent {
    private String host;
    private String key;
    private String msg;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
