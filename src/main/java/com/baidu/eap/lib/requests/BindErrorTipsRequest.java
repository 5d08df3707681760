/*
 * Requests the fixed path policy/bind/errorTips with no parameters and reads two message strings
 * from the reply.
 */
package com.baidu.eap.lib.requests;

import android.net.Uri;

import com.baidu.eap.lib.network.ApiRequest;

import org.json.JSONObject;

public class BindErrorTipsRequest implements ApiRequest<BindErrorTipsRequest.Response> {

    public BindErrorTipsRequest() {
    }

    @Override
    public Uri uri() {
        return Uri.parse("policy/bind/errorTips");
    }

    @Override
    public Class<Response> responseClass() {
        return Response.class;
    }

    public static class Response extends com.baidu.eap.lib.network.Response {

        public String message1;
        public String message2;

        public Response(JSONObject obj) throws Exception {
            super(obj);
            // A missing key leaves its field as an empty string rather than null.
            message1 = obj.optString("message1");
            message2 = obj.optString("message2");
        }
    }
}
