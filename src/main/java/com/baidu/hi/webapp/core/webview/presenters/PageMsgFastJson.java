package com.baidu.hi.webapp.core.webview.presenters;

/**
 * A message a page sends to the other pages.
 */
public class PageMsgFastJson {
    private String key;
    private String msg;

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
