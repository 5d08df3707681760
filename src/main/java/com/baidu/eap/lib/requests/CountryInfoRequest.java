/*
 * Fetches the country code list. The constructor builds a fixed URI with device, client and app
 * key parameters. Response turns the reply's data array into CountryInfo entries, each given its
 * position, the numeric code, the names under the keys zh-Hans and en, and the ISO3166 value.
 */
package com.baidu.eap.lib.requests;

import android.net.Uri;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.EapConfig;
import com.baidu.eap.lib.models.CountryInfo;
import com.baidu.eap.lib.network.ApiRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryInfoRequest implements ApiRequest<CountryInfoRequest.Response> {

    private Uri uri;

    public CountryInfoRequest(EapConfig config) {
        this.uri = Uri.parse("/eap-cas-person/common/getCountryCode").buildUpon()
                .appendQueryParameter("deviceId", ClientInfoHelper.getBaiduDeviceId(config.getContext()))
                .appendQueryParameter("deviceIdType", ClientInfoHelper.getDeviceType())
                .appendQueryParameter("clientOs", ClientInfoHelper.getClientOs())
                .appendQueryParameter("clientVersion", ClientInfoHelper.getClientVersion())
                .appendQueryParameter("info", "")
                .appendQueryParameter("appKey", config.getAppKey())
                .build();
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

        public List<CountryInfo> countryInfoList;

        public Response(JSONObject obj) throws Exception {
            super(obj);

            // The list is created before parsing, so it is empty rather than null when "data" is
            // missing or not an array.
            countryInfoList = new ArrayList<CountryInfo>();
            JSONArray data = obj.optJSONArray("data");
            // index starts at 0 and rises once per element, so it always equals i; the third array
            // element gets index 2.
            int index = 0;
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    // getJSONObject throws if an element is not an object, and that exception
                    // escapes the constructor, so no Response is built.
                    JSONObject info = data.getJSONObject(i);
                    countryInfoList.add(new CountryInfo(index++,
                            info.optInt("code"),
                            info.optString("zh-Hans"),
                            info.optString("en"),
                            info.optString("ISO3166")));
                }
            }

        }
    }
}
