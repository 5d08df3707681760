/*
 * Builds a third-party login call to /eap-cas-third/third/sdk/login. It sends the token type,
 * company id, device details and the caller's ticket as the bduss parameter, and the class is also
 * typed as SignedRequest. Response takes its error text from the msg key, and account, user and
 * token details from data.
 */
package com.baidu.eap.lib.requests;

import android.content.Context;
import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.IEAPSessionManager;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.SignedRequest;

import org.json.JSONObject;

public class ThirdLoginRequest implements ApiRequest<ThirdLoginRequest.Response>, SignedRequest {
    private final Uri uri;

    public ThirdLoginRequest(EapConfig config, IEAPSessionManager.ThirdPartyTokenType type, String ticket) {
        Context context = config.getContext();
        Uri uri = Uri.parse("/eap-cas-third/third/sdk/login").buildUpon()
                .appendQueryParameter("thirdType", Integer.toString(type.ordinal()))
                .appendQueryParameter("companyId", config.getCompanyId())
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(context))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("bduss", ticket)
                .build();
        this.uri = uri;
    }

    @Override
    public Uri uri() {
        return this.uri;
    }

    @Override
    public Class<Response> responseClass() {
        return Response.class;
    }

    public static class Response extends com.baidu.eap.lib.network.Response {
        public String account;
        public long uid;
        public String token;
        public int utype;
        public String tid;
        public String ttoken;
        public String taccount;

        public Response(JSONObject jsonObject) throws Exception {
            super(jsonObject);

            // Overwrites the errorMsg inherited from the base Response with "msg"; if "msg" is
            // absent it becomes an empty string, replacing whatever the superclass had set.
            errorMsg = jsonObject.optString("msg");

            JSONObject data = jsonObject.optJSONObject("data");
            // Without a data object every field keeps its default: null for the strings and 0 for
            // uid and utype.
            if (data != null) {
                account = data.optString("account");
                uid = data.optLong("uid");
                token = data.optString("token");
                utype = data.optInt("utype");
                tid = data.optString("tid");
                ttoken = data.optString("ttoken");
                taccount = data.optString("taccount");
            }
        }
    }
}
