package com.baidu.hi.j.lowreq;

/**
 * Where a low-frequency request keeps the time of its last success, per url.
 */
public interface LowReqStore {

    /**
     * True while the last success stored for url still blocks a request made at time.
     */
    boolean isWithinWindow(String url, long time);

    void saveTimestamp(String url, long time);
}
