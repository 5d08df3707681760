/*
 * Sends a relay request and maps its outcome into a RelayResponse; createResult only delegates to
 * sendRelay. The listener routes both callbacks into onResponse. sendRelay reads the HTTP code and
 * text that onResponse recorded once sendHttpRequest returns.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.request.ChannelListener;
import com.baidu.hi.luckymoney.channel.request.RelayRequest;
import com.baidu.hi.luckymoney.channel.response.RelayResponse;
import com.baidu.hi.luckymoney.channel.response.Response;
import com.baidu.hi.http.HttpHeader;

public class RelayProcessor extends LuckyMoneyProcessor {
    private final RelayRequest relayChannel;

    public RelayProcessor(RelayRequest channel) {
        super();
        relayChannel = channel;
    }

    @Override
    protected Response createResult() {
        return sendRelay();
    }

    @Override
    public String getKey() {
        return "LuckyMoneyRelayProcessor";
    }

    protected RelayResponse sendRelay() {
        // Set before sending, since the request delivers its outcome only through this listener.
        // Both callbacks share one path, so a failure still records its code.
        relayChannel.setListener(new ChannelListener() {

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
        RelayResponse result = null;
        // False from sendHttpRequest becomes LOCAL_SEND_TIMEOUT. Only code 200 builds a response
        // from the body text.
        if (!sendHttpRequest(relayChannel)) {
            result = new RelayResponse(null);
            result.setCode(LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT);
        } else {
            if (getHttpCode() == 200) {
                result = new RelayResponse(getResponseText());
            } else if (getHttpCode() == -1) {
                result = new RelayResponse(null);
                result.setCode(LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR);
            } else if (getHttpCode() == -2) {
                result = new RelayResponse(null);
                result.setCode(LM_CHANNEL_CODE.LOCAL_CANCELLED);
            } else {
                result = new RelayResponse(null);
                result.setCode(LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR);
            }
        }
        return result;
    }
}
