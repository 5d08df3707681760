/*
 * Asks policy/bind/requestCode for a code, passing only the access token, and reads a message and
 * a numeric period from the reply.
 */
package com.baidu.eap.lib.requests;

import android.net.Uri;

import com.baidu.eap.lib.network.ApiRequest;

import org.json.JSONObject;

public class BindRequestCodeRequest implements ApiRequest<BindRequestCodeRequest.Response> {

    private String accessToken;

    public BindRequestCodeRequest(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public Uri uri() {
        Uri uri = Uri.parse("policy/bind/requestCode").buildUpon()
            .appendQueryParameter("accessToken", accessToken)
            .build();
        return uri;
    }

    @Override
    public Class<Response> responseClass() {
        return Response.class;
    }

    public static class Response extends com.baidu.eap.lib.network.Response {

        public String message;
        public long period;

        public Response(JSONObject obj) throws Exception {
            super(obj);
            message = obj.optString("message");
            // optLong returns 0 when "period" is absent or not numeric, so a zero period cannot be
            // told apart from a missing one.
            period = obj.optLong("period");
        }

        /**
         * Builds a Response without JSON through the superclass's no-argument constructor, so
         * message stays null and period stays 0.
         */
        public Response() {
            super();
        }
    }
}
