/*
 * Builds, once at construction, the URI for the image verification generator, combining device and
 * client details from ClientInfoHelper with the app key from EapConfig and the caller's
 * captchaKey. uri() then returns that stored URI on every call. Response reads an image URL and a
 * vcodeKey from the reply's data object; LoginRequest sends a parameter of the same name when a
 * ticket has a verify code.
 */
package com.baidu.eap.lib.requests;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.network.ApiRequest;

import org.json.JSONObject;

public class CaptchaRequest implements ApiRequest<CaptchaRequest.Response> {

    private Uri uri;

    /**
     * All parameter values are captured when the request is constructed, not when uri() is called.
     */
    public CaptchaRequest(EapConfig config, String captchaKey) {
        Uri uri = Uri.parse("/eap-cas-person/common/verify/image/generator").buildUpon()
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(config.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("info", "")
                .appendQueryParameter("appKey", config.getAppKey())
                .appendQueryParameter("captchaKey", captchaKey)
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
        public String imageUrl;
        public String vcodeKey;

        public Response(JSONObject obj) throws Exception {
            super(obj);
            JSONObject data = obj.optJSONObject("data");
            // With no "data" object both fields stay null; with data present, a missing key yields
            // an empty string.
            if (data != null) {
                imageUrl = data.optString("imageUrl");
                vcodeKey = data.optString("vcodeKey");
            }
        }
    }
}
