/*
 * Sends the create request through LuckyMoneyProcessor's shared retry loop and turns the outcome
 * into a CreateResponse. createResult, called by the base class's handleResult, attaches a
 * listener, waits for the HTTP result and maps it. A 200 body is parsed; every other outcome gives
 * an empty response carrying a local error code.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.request.ChannelListener;
import com.baidu.hi.luckymoney.channel.request.CreateRequest;
import com.baidu.hi.luckymoney.channel.response.CreateResponse;
import com.baidu.hi.luckymoney.channel.response.Response;
import com.baidu.hi.http.HttpHeader;

public class LuckyMoneyCreateProcessor extends LuckyMoneyProcessor {
    /**
     * This is the request to send. Each call to sendCreateRequest sets its listener again before
     * loading it.
     */
    private final CreateRequest channel;

    public LuckyMoneyCreateProcessor(CreateRequest channel) {
        this.channel = channel;
    }

    @Override
    public String getKey() {
        return "LuckyMoneyCreateProcessor";
    }

    @Override
    protected Response createResult() {
        return sendCreateRequest();
    }

    protected CreateResponse sendCreateRequest() {
        channel.setListener(new ChannelListener() {
            @Override
            public void onFailure(int responseCode, HttpHeader[] headers, String responeStr) {
                // Success and failure both go to the same onResponse, so the status checks below
                // decide the result, not the callback that fired.
                onResponse(responseCode, headers, responeStr);
            }

            @Override
            public void onSuccess(int responseCode, HttpHeader[] headers, String responeStr) {
                onResponse(responseCode, headers, responeStr);
            }
        });
        // False means the retries ran out or the wait was interrupted, so no HTTP code is read in
        // that case.
        if (!sendHttpRequest(channel)) {
            CreateResponse response = new CreateResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT);
            return response;
        } else if (getHttpCode() == 200) {
            return new CreateResponse(getResponseText());
        } else if (getHttpCode() == -1) {
            CreateResponse response = new CreateResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR);
            return response;
        } else if (getHttpCode() == -2) {
            CreateResponse response = new CreateResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_CANCELLED);
            return response;
        } else {
            CreateResponse response = new CreateResponse(null);
            response.setCode(LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR);
            return response;
        }
    }
}
