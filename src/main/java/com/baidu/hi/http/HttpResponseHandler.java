package com.baidu.hi.http;

/**
 * 以文本接收 http 结果的回调，见 {@link HttpCallback}。
 */
public interface HttpResponseHandler extends BaseHttpCallback {
}
