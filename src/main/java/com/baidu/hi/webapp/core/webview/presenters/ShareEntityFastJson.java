/*
 * Plain holder of the title, desc, picUrl and url of what a page asks to share. Each setter stores
 * its value unchanged and each getter returns it, so all four stay null until set.
 */
package com.baidu.hi.webapp.core.webview.presenters;

/**
 * What a page asks to share.
 */
public class ShareEntityFastJson {
    private String title;
    private String desc;
    private String picUrl;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
