/*
 * Sends a like request and reports the result as a LikeResponse. The base class's handleResult
 * calls createResult, which wires the request's callbacks to onResponse. sendHttpRequest then
 * loads the request and waits with retries, and a response is picked by the HTTP status that
 * arrived.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.request.ChannelListener;
import com.baidu.hi.luckymoney.channel.request.LikeRequest;
import com.baidu.hi.luckymoney.channel.response.LikeResponse;
import com.baidu.hi.luckymoney.channel.response.Response;
import com.baidu.hi.http.HttpHeader;

public class LuckyMoneyLikeProcessor extends LuckyMoneyProcessor {
    private final LikeRequest channel;

    public LuckyMoneyLikeProcessor(LikeRequest channel) {
        this.channel = channel;
    }

    @Override
    public String getKey() {
        // The base class uses this string as the log tag for every message it writes for this
        // processor.
        return "LuckyMoneyLikeProcessor";
    }

    @Override
    protected Response createResult() {
        return sendLikeRequest();
    }

    protected LikeResponse sendLikeRequest() {
        channel.setListener(new ChannelListener() {
            @Override
            public void onFailure(int responseCode, HttpHeader[] headers, String responeStr) {
                onResponse(responseCode, headers, responeStr);
            }

            @Override
            public void onSuccess(int responseCode, HttpHeader[] headers, String responeStr) {
                onResponse(responseCode, headers, responeStr);
            }
        });
        // This is checked first: false means no answer came back, so the status is not consulted.
        if (!sendHttpRequest(channel)) {
            LikeResponse response = new LikeResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT);
            return response;
        } else if (getHttpCode() == 200) {
            // Only this branch hands the body to the response for parsing. All other branches pass
            // null and set the code themselves.
            return new LikeResponse(getResponseText());
        } else if (getHttpCode() == -1) {
            LikeResponse response = new LikeResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR);
            return response;
        } else if (getHttpCode() == -2) {
            LikeResponse response = new LikeResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_CANCELLED);
            return response;
        } else {
            LikeResponse response = new LikeResponse(null);
            response.setCode(LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR);
            return response;
        }
    }
}
