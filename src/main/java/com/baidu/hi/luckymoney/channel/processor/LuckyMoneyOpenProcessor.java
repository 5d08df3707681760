/*
 * Sends the open request and converts what comes back into an OpenResponse. createResult delegates
 * to sendOpenRequest, which registers one listener for both callbacks and waits through
 * sendHttpRequest's retry loop. It then branches on the stored HTTP status in a fixed order: no
 * answer, 200, -1, -2, then anything else.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.request.ChannelListener;
import com.baidu.hi.luckymoney.channel.request.OpenRequest;
import com.baidu.hi.luckymoney.channel.response.OpenResponse;
import com.baidu.hi.luckymoney.channel.response.Response;
import com.baidu.hi.http.HttpHeader;

public class LuckyMoneyOpenProcessor extends LuckyMoneyProcessor {
    /**
     * Set once in the constructor, this request is loaded again on every pass of the send loop.
     */
    private final OpenRequest channel;

    public LuckyMoneyOpenProcessor(OpenRequest channel) {
        this.channel = channel;
    }

    @Override
    public String getKey() {
        return "LuckyMoneyOpenProcessor";
    }

    @Override
    protected Response createResult() {
        return sendOpenRequest();
    }

    protected OpenResponse sendOpenRequest() {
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
            // Reached when sendHttpRequest gave up. The code is LOCAL_SEND_TIMEOUT even if the
            // wait ended by interruption.
            OpenResponse response = new OpenResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT);
            return response;
        } else if (getHttpCode() == 200) {
            return new OpenResponse(getResponseText());
        } else if (getHttpCode() == -1) {
            OpenResponse response = new OpenResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR);
            return response;
        } else if (getHttpCode() == -2) {
            OpenResponse response = new OpenResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_CANCELLED);
            return response;
        } else {
            // A status of 500, for example, lands here as SERVER_UNKNOWN_ERROR, and handleResult
            // then waits a short random time before returning it.
            OpenResponse response = new OpenResponse(null);
            response.setCode(LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR);
            return response;
        }
    }
}
