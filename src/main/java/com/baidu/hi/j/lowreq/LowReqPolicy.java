/*
 * Contract for per-URL request limits: check before sending, then record each outcome with the
 * request time.
 */
package com.baidu.hi.j.lowreq;

/**
 * 定义一个基础的限频策略文件
 */
public interface LowReqPolicy {
    boolean isCountExhausted(long createTime);

    boolean isStoreLimited(long createTime);

    String getUrl();

    void recordResult(boolean success, long createTime);

    void handleResponse(String data, long createTime);
}
