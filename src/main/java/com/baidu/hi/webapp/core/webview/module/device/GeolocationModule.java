/*
 * Returns the device location to web pages under the device and geolocation module names, after a
 * runtime location permission check. get asks PermissionRequester for permission against the
 * module's Activity, or against the top activity when the context is not one. It passes the bridge
 * map as the only extra argument and asks for callbacks on the main thread. On grant, the module
 * replies "getting" at once and starts a LocationHelper request whose outcome later reaches the
 * page's listener as text; on denial it replies "data error".
 */
package com.baidu.hi.webapp.core.webview.module.device;

import android.app.Activity;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.location.LocationHelper;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.location.BDLocation;

import java.util.List;

/**
 * 功能：获取当前位置
 */

public class GeolocationModule extends HiModule implements PermissionCallback {

    private static final String TAG = "GeolocationModule";

    @Override
    public String[] getMultiModule() {
        return new String[]{DevicePlatform.MODULE_DEVICE, DevicePlatform.MODULE_GEOLOCATION};
    }

    @JSBridgeMethod
    public void get(JBMap map) {
        PermissionRequester.RequestBuilder
                .with(getContext() instanceof Activity ? (Activity) getContext() : BaseBridgeActivity.getTopActivity())
                .location()
                .withCallback(this)
                .withArgs(map)
                .setCallbackOnMain(true)
                .check();
    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> permissions, Object[] otherParams) {
        // withArgs(map) in get places the bridge map at index 0, so both permission callbacks cast
        // that element back.
        final JBMap jBMap = (JBMap) otherParams[0];
        final JsCallbackHelper hiMap = new JsCallbackHelper(jBMap);
        if (getContext() == null) {
            hiMap.callFail("data error");
            return;
        }
        // The callback captures hiMap, so later location results go to the same page that called
        // get.
        final LocationHelper.LocationCallback locationCallback = new LocationHelper.LocationCallback() {
            @Override
            public void onSuccessLocation(BDLocation location) {
                // 返回一个地址给WebApp
                if (location != null) {
                    LogUtil.d(TAG, "WebApp::onSuccessLocation "
                            + "Longitude: " + location.getLongitude()
                            + " Latitude: " + location.getLatitude());
                    final StringBuilder succJson = new StringBuilder();
                    // Builds JSON by hand in the order accuracy, latitude, longitude, coordtype,
                    // locType; a null coordinate type becomes an empty string. For a null
                    // location, no listener call is made.
                    succJson.append("{\"accuracy\":")
                            .append(location.getRadius()).append(",")
                            .append("\"latitude\":").append(location.getLatitude()).append(",")
                            .append("\"longitude\":").append(location.getLongitude()).append(",")
                            .append("\"coordtype\":\"").append(location.getCoorType() == null ? "" : location.getCoorType()).append("\",")
                            .append("\"locType\":").append(location.getLocType())
                            .append("}");
                    hiMap.callListener(succJson.toString());
                }
            }

            @Override
            public void onFailLocation(int errorCode) {
                LogUtil.d(TAG, "WebApp::startGeoLocation errorCode: " + errorCode);
                final StringBuilder errorJson = new StringBuilder();
                // Failure goes through the same listener channel as a location. For example,
                // errorCode 5 gives {'onfail':1,'err':5}.
                errorJson.append("{")
                        .append("'onfail':").append(1).append(",")
                        .append("'err':").append(errorCode)
                        .append("}");
                hiMap.callListener(errorJson.toString());
            }
        };
        // The request starts before "getting" is sent, so the success reply signals only that
        // locating began; the actual position or error arrives through the listener.
        LocationHelper.getInstance(getContext()).requestLocation(locationCallback);
        hiMap.callSuccess("getting");
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> permissions, Object[] otherParams, boolean[] rationale) {
        final JBMap jBMap = (JBMap) otherParams[0];
        final JsCallbackHelper hiMap = new JsCallbackHelper(jBMap);
        // Denial replies with the same "data error" text that onPermissionGranted uses when the
        // context is missing.
        hiMap.callFail("data error");
    }
}
