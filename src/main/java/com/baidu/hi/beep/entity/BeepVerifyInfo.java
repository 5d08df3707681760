/*
 * Holds a verification request's time and URL, set once in the constructor and read through
 * getters.
 */
package com.baidu.hi.beep.entity;

public class BeepVerifyInfo {
    private long requestTime;
    private String url;

    public BeepVerifyInfo(long requestTime, String url) {
        this.requestTime = requestTime;
        this.url = url;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public String getUrl() {
        return url;
    }
}
