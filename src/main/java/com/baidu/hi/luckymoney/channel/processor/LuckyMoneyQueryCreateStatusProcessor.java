/*
 * Asks for the status of a create operation and returns it as a QueryCreateStatusResponse. The
 * work happens in sendQueryCreateStatusRequest, reached through createResult from the base class's
 * handleResult. It routes both listener callbacks into onResponse and sends through the retrying
 * sendHttpRequest. It then maps the HTTP outcome to a response, parsing the text only for status
 * 200.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.request.ChannelListener;
import com.baidu.hi.luckymoney.channel.request.QueryCreateStatusRequest;
import com.baidu.hi.luckymoney.channel.response.QueryCreateStatusResponse;
import com.baidu.hi.luckymoney.channel.response.Response;
import com.baidu.hi.http.HttpHeader;

public class LuckyMoneyQueryCreateStatusProcessor extends LuckyMoneyProcessor {
    private final QueryCreateStatusRequest channel;

    public LuckyMoneyQueryCreateStatusProcessor(QueryCreateStatusRequest channel) {
        this.channel = channel;
    }

    @Override
    public String getKey() {
        // Returns a fixed string that the base class passes as the tag of its log lines.
        return "LuckyMoneyQueryCreateStatusProcessor";
    }

    @Override
    protected Response createResult() {
        return sendQueryCreateStatusRequest();
    }

    protected QueryCreateStatusResponse sendQueryCreateStatusRequest() {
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
        // The config sets seven as the retry limit, and each timed-out wait uses one retry before
        // this branch is taken.
        if (!sendHttpRequest(channel)) {
            QueryCreateStatusResponse response = new QueryCreateStatusResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT);
            return response;
        } else if (getHttpCode() == 200) {
            return new QueryCreateStatusResponse(getResponseText());
        } else if (getHttpCode() == -1) {
            QueryCreateStatusResponse response = new QueryCreateStatusResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR);
            return response;
        } else if (getHttpCode() == -2) {
            // A -2 status becomes LOCAL_CANCELLED and is returned at once, since handleResult adds
            // no delay for it.
            QueryCreateStatusResponse response = new QueryCreateStatusResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_CANCELLED);
            return response;
        } else {
            QueryCreateStatusResponse response = new QueryCreateStatusResponse(null);
            response.setCode(LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR);
            return response;
        }
    }
}
