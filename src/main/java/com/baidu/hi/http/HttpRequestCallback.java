package com.baidu.hi.http;

import java.net.Proxy;

/**
 * http请求的回调。
 * 
 */
public interface HttpRequestCallback extends BaseHttpCallback {
    /**
     * 异步post
     * @param contentLen contentLen
     * @param headers headers
     * @param data data
     */
    void requestAsync(int contentLen, HttpHeader[] headers, String data);

    /**
     * 设置代理
     * @param proxy proxy
     */
    void setProxy(Proxy proxy);

    /**
     * 设置User-Agent
     * @param userAgent userAgent
     */
    void setUserAgent(String userAgent);

    /**
     * 同步post
     * @param contentLen contentLen
     * @param headers headers
     * @param data data
     */
    void requestSync(int contentLen, HttpHeader[] headers, String data);
}
