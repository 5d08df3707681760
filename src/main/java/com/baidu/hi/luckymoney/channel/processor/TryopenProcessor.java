/*
 * Sends a try-open request and maps its outcome into a TryopenResponse; createResult only
 * delegates to sendTryopen. Success and failure callbacks both feed onResponse. That call stores
 * the HTTP code and text that sendTryopen reads after sendHttpRequest returns.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.request.ChannelListener;
import com.baidu.hi.luckymoney.channel.request.TryopenRequest;
import com.baidu.hi.luckymoney.channel.response.Response;
import com.baidu.hi.luckymoney.channel.response.TryopenResponse;
import com.baidu.hi.http.HttpHeader;

public class TryopenProcessor extends LuckyMoneyProcessor {
    private final TryopenRequest tryopenChannel;

    public TryopenProcessor(TryopenRequest channel) {
        super();
        tryopenChannel = channel;
    }

    @Override
    protected Response createResult() {
        return sendTryopen();
    }

    @Override
    public String getKey() {
        return "LuckyMoneyTryopenProcessor";
    }

    protected TryopenResponse sendTryopen() {
        // The listener must be set before sending, because the request reports its outcome only
        // through it. Routing both callbacks to onResponse keeps failure codes too.
        tryopenChannel.setListener(new ChannelListener() {

            @Override
            public void onSuccess(int code, HttpHeader[] headers,
                    String response) {
                onResponse(code, headers, response);
            }

            @Override
            public void onFailure(int code, HttpHeader[] headers,
                    String response) {
                onResponse(code, headers, response);
            }

        });
        TryopenResponse result = null;
        // False from sendHttpRequest is reported as LOCAL_SEND_TIMEOUT. A 200 reply builds the
        // response from its body text.
        if (!sendHttpRequest(tryopenChannel)) {
            result = new TryopenResponse(null);
            result.setCode(LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT);
        } else {
            if (getHttpCode() == 200) {
                result = new TryopenResponse(getResponseText());
            } else if (getHttpCode() == -1) {
                result = new TryopenResponse(null);
                result.setCode(LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR);
            } else if (getHttpCode() == -2) {
                result = new TryopenResponse(null);
                result.setCode(LM_CHANNEL_CODE.LOCAL_CANCELLED);
            } else {
                result = new TryopenResponse(null);
                result.setCode(LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR);
            }
        }
        return result;
    }
}
