package com.baidu.hi.http;

/**
 * http请求的回调：成功时收到响应文本，失败时收到状态码和说明。
 */
public interface HttpCallback extends HttpResponseHandler {

    /**
     * 请求成功（2xx）
     *
     * @param response 响应体文本
     */
    void receive(String response);

    /**
     * 请求失败
     *
     * @param code http 状态码；-1 为网络异常，-2 为已取消
     * @param msg  响应体或异常说明
     */
    void fail(int code, String msg);
}
