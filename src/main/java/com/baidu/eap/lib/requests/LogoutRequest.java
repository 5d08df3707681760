/*
 * Describes the logout call to /eap-cas-person/auth/logout. The constructor keeps the app key, the
 * two tokens and the context, and uri() builds device, client and token parameters from them. The
 * reply is parsed into the base Response type, with no extra fields.
 */
package com.baidu.eap.lib.requests;

import android.content.Context;
import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.Response;

public class LogoutRequest implements ApiRequest<Response> {

    private final String appkey;
    private final String accToken;
    private final String eapToken;
    private final Context context;

    public LogoutRequest(EapConfig config, String accToken, String eapToken) {
        this.appkey = config.appKey;
        this.accToken = accToken;
        this.eapToken = eapToken;
        this.context = config.getContext();
    }

    @Override
    public Class<Response> responseClass() {
        return Response.class;
    }

    /**
     * The URI is rebuilt on every call, so ClientInfoHelper values are read when uri() runs rather
     * than at construction.
     */
    @Override
    public Uri uri() {
        return Uri
                .parse("/eap-cas-person/auth/logout")
                .buildUpon()
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(context))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("info", "")
                .appendQueryParameter("appKey", appkey)
                .appendQueryParameter("accToken", accToken)
                .appendQueryParameter("eapToken", eapToken)
                .build();
    }

}
