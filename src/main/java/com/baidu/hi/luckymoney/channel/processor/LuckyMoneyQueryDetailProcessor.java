/*
 * Fetches the details of an item and wraps the answer in a QueryDetailResponse. handleResult in
 * the base class calls createResult, which points the request's success and failure callbacks at
 * onResponse. It then sends the QueryDetailRequest through the retry loop in sendHttpRequest. The
 * recorded HTTP status decides between parsing the returned text and an empty response with a
 * local code.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.request.ChannelListener;
import com.baidu.hi.luckymoney.channel.request.QueryDetailRequest;
import com.baidu.hi.luckymoney.channel.response.QueryDetailResponse;
import com.baidu.hi.luckymoney.channel.response.Response;
import com.baidu.hi.http.HttpHeader;

public class LuckyMoneyQueryDetailProcessor extends LuckyMoneyProcessor {
    /**
     * This is the request object for this call. sendHttpRequest drives its loading, not this
     * class.
     */
    private final QueryDetailRequest channel;

    public LuckyMoneyQueryDetailProcessor(QueryDetailRequest channel) {
        this.channel = channel;
    }

    @Override
    public String getKey() {
        return "LuckyMoneyQueryDetailProcessor";
    }

    @Override
    protected Response createResult() {
        return sendQueryDetailRequest();
    }

    protected QueryDetailResponse sendQueryDetailRequest() {
        // The listener is registered before sendHttpRequest because the loop calls load right
        // after creating the latch.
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
        if (!sendHttpRequest(channel)) {
            QueryDetailResponse response = new QueryDetailResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT);
            return response;
        } else if (getHttpCode() == 200) {
            // Status 200 is the only branch that passes the response text on.
            return new QueryDetailResponse(getResponseText());
        } else if (getHttpCode() == -1) {
            QueryDetailResponse response = new QueryDetailResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR);
            return response;
        } else if (getHttpCode() == -2) {
            QueryDetailResponse response = new QueryDetailResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_CANCELLED);
            return response;
        } else {
            QueryDetailResponse response = new QueryDetailResponse(null);
            response.setCode(LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR);
            return response;
        }
    }
}
