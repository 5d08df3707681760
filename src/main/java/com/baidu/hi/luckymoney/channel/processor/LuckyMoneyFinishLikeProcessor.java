/*
 * Performs the finish-like call. The FinishRequest is sent through the base class's wait-and-retry
 * loop, and the HTTP outcome becomes a FinishLikeResponse. Only status 200 passes the response
 * text to the parser. Timeouts, the -1 and -2 codes and any other status each produce an empty
 * response carrying a fixed channel code.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.request.ChannelListener;
import com.baidu.hi.luckymoney.channel.request.FinishRequest;
import com.baidu.hi.luckymoney.channel.response.FinishLikeResponse;
import com.baidu.hi.luckymoney.channel.response.Response;
import com.baidu.hi.http.HttpHeader;

public class LuckyMoneyFinishLikeProcessor extends LuckyMoneyProcessor {
    private final FinishRequest channel;

    public LuckyMoneyFinishLikeProcessor(FinishRequest channel) {
        this.channel = channel;
    }

    @Override
    public String getKey() {
        return "LuckyMoneyFinishLikeProcessor";
    }

    @Override
    protected Response createResult() {
        return sendFinishLikeRequest();
    }

    protected FinishLikeResponse sendFinishLikeRequest() {
        // The listener is installed before sending so the answer to this load reaches onResponse,
        // from which getHttpCode and getResponseText are read below.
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
            FinishLikeResponse response = new FinishLikeResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT);
            return response;
        } else if (getHttpCode() == 200) {
            return new FinishLikeResponse(getResponseText());
        } else if (getHttpCode() == -1) {
            // Code -1 maps to LOCAL_NETWORK_ERROR and -2 to LOCAL_CANCELLED. These two, like the
            // timeout code, are not in handleResult's delay list.
            FinishLikeResponse response = new FinishLikeResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR);
            return response;
        } else if (getHttpCode() == -2) {
            FinishLikeResponse response = new FinishLikeResponse(null);
            response.setCode(LM_CHANNEL_CODE.LOCAL_CANCELLED);
            return response;
        } else {
            // Any other status, for example 404 or 500, becomes SERVER_UNKNOWN_ERROR, which makes
            // handleResult pause before returning.
            FinishLikeResponse response = new FinishLikeResponse(null);
            response.setCode(LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR);
            return response;
        }
    }
}
