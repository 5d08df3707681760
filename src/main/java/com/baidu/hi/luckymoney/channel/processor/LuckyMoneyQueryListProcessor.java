/*
 * Requests a list and returns it as a QueryListResponse, following the same send-and-map steps as
 * the base class's other processors. sendQueryListRequest sets the listener and lets
 * sendHttpRequest load and wait with retries. It then checks, in order, whether any answer came
 * and whether the status is 200, -1, -2 or something else.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.request.ChannelListener;
import com.baidu.hi.luckymoney.channel.request.QueryListRequest;
import com.baidu.hi.luckymoney.channel.response.QueryListResponse;
import com.baidu.hi.luckymoney.channel.response.Response;
import com.baidu.hi.http.HttpHeader;

public class LuckyMoneyQueryListProcessor extends LuckyMoneyProcessor {
    private final QueryListRequest channel;

    public LuckyMoneyQueryListProcessor(QueryListRequest channel) {
        this.channel = channel;
    }

    @Override
    public String getKey() {
        return "LuckyMoneyQueryListProcessor";
    }

    @Override
    protected Response createResult() {
        return sendQueryListRequest();
    }

    protected QueryListResponse sendQueryListRequest() {
        // Both callbacks are treated alike; whether the call succeeded is read from getHttpCode
        // afterwards.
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
        // For example, if no answer comes after every allowed wait, the result is an empty
        // QueryListResponse coded LOCAL_SEND_TIMEOUT.
        if (!sendHttpRequest(channel)) {
            QueryListResponse response = new QueryListResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT);
            return response;
        } else if (getHttpCode() == 200) {
            return new QueryListResponse(getResponseText());
        } else if (getHttpCode() == -1) {
            // Code -1 is reported as LOCAL_NETWORK_ERROR with no body.
            QueryListResponse response = new QueryListResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR);
            return response;
        } else if (getHttpCode() == -2) {
            QueryListResponse response = new QueryListResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_CANCELLED);
            return response;
        } else {
            QueryListResponse response = new QueryListResponse(null);
            response.setCode(LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR);
            return response;
        }
    }
}
