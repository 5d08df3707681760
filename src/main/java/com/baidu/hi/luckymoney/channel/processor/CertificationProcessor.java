/*
 * Runs a certification query and turns its outcome into a QueryCertificationResponse. createResult
 * first points the request's listener back at this processor's onResponse. It then sends the
 * request and picks the response from the send result and the HTTP code that onResponse stored.
 * Only a 200 reply carries body text; every other outcome gets an empty response with an error
 * code.
 */
package com.baidu.hi.luckymoney.channel.processor;

import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.request.ChannelListener;
import com.baidu.hi.luckymoney.channel.request.QueryCertificationRequest;
import com.baidu.hi.luckymoney.channel.response.QueryCertificationResponse;
import com.baidu.hi.luckymoney.channel.response.Response;
import com.baidu.hi.http.HttpHeader;

public class CertificationProcessor extends LuckyMoneyProcessor {
    private final QueryCertificationRequest certificationChannel;

    public CertificationProcessor(QueryCertificationRequest channel) {
        super();
        certificationChannel = channel;
    }

    @Override
    protected Response createResult() {
        // Both callbacks go to onResponse, so the code and body are recorded on failure too. The
        // listener must be in place before sending, because the request reports its outcome only
        // through it.
        certificationChannel.setListener(new ChannelListener() {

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
        QueryCertificationResponse result = null;
        // A false send result means no outcome arrived, and it is reported as LOCAL_SEND_TIMEOUT
        // with no body.
        if (!sendHttpRequest(certificationChannel)) {
            result = new QueryCertificationResponse(null);
            result.setCode(LM_CHANNEL_CODE.LOCAL_SEND_TIMEOUT);
        } else {
            if (getHttpCode() == 200) {
                result = new QueryCertificationResponse(getResponseText());
            } else if (getHttpCode() == -1) {
                result = new QueryCertificationResponse(null);
                result.setCode(LM_CHANNEL_CODE.LOCAL_NETWORK_ERROR);
            } else if (getHttpCode() == -2) {
                result = new QueryCertificationResponse(null);
                result.setCode(LM_CHANNEL_CODE.LOCAL_CANCELLED);
            } else {
                result = new QueryCertificationResponse(null);
                result.setCode(LM_CHANNEL_CODE.SERVER_UNKNOWN_ERROR);
            }
        }
        return result;
    }

    @Override
    public String getKey() {
        return "QueryCertificationProcessor";
    }
}
