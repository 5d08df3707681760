/*
 * Holds the single url of one picture; it stays null until setUrl is called.
 */
package com.baidu.hi.webapp.core.webview.presenters;

/**
 * One picture of PicsFastJson.
 */
public class PicsFilesFastJson {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
