/*
 * Describes a call to the relative path policy/bind/bindDevice that carries an access token and a
 * code as query parameters. It also names Response as the type to build from the reply, which adds
 * only a message string.
 */
package com.baidu.eap.lib.requests;

import android.net.Uri;

import com.baidu.eap.lib.network.ApiRequest;

import org.json.JSONObject;

public class BindDeviceRequest implements ApiRequest<BindDeviceRequest.Response> {
    public String accessToken;
    public String code;

    public BindDeviceRequest(String accessToken, String code) {
        this.accessToken = accessToken;
        this.code = code;
    }

    @Override
    public Uri uri() {
        Uri uri = Uri.parse("policy/bind/bindDevice").buildUpon()
                .appendQueryParameter("accessToken", accessToken)
                .appendQueryParameter("code", code)
                .build();
        return uri;
    }

    @Override
    public Class<Response> responseClass() {
        return Response.class;
    }

    public static class Response extends com.baidu.eap.lib.network.Response {

        public String message;

        public Response(JSONObject obj) throws Exception {
            super(obj);
            // optString gives an empty string, not null, when "message" is absent.
            message = obj.optString("message");
        }
    }
}
