package com.baidu.hi.luckymoney.channel.request;

import com.baidu.hi.http.HttpHeader;

/**
 * Receives the HTTP answer of one channel request.
 */
public interface ChannelListener {

    void onSuccess(int code, HttpHeader[] headers, String response);

    void onFailure(int code, HttpHeader[] headers, String response);
}
