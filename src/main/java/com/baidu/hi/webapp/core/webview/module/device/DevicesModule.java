/*
 * Answers device information queries from web pages: IMEI, device ID, model name, OS version and
 * screen metrics. Each method wraps the bridge map in a JsCallbackHelper and replies with either a
 * plain string or a WritableJBMap serialized with toString(). When a value is unavailable, it
 * replies with a failure message instead. getImei and getScreenSize depend on the module's
 * context, while getDeviceId reads through the application context and has no context check.
 */
package com.baidu.hi.webapp.core.webview.module.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.baidu.hi.HiApplication;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.jsbridge.module.WritableJBMap;
import com.baidu.hi.utils.DeviceInfo;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

/**
 * 功能：设备信息模块
 */

public class DevicesModule extends HiModule {

    @Override
    public String[] getMultiModule() {
        return new String[] { DevicePlatform.MODULE_DEVICE, DevicePlatform.MODULE_DEVICE };
    }

    /**
     * 返回imei
     * @param map
     */
    @JSBridgeMethod
    public void getImei(JBMap map) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(map);
        final Context mContext = getContext();
        // Without a context the page gets "Context Error"; a null IMEI from DeviceInfo gives "no
        // data" instead.
        if (mContext == null) {
            hiMap.callFail("Context Error");
            return;
        }
        String deviceId = DeviceInfo.Imei.getIMEI(getContext());
        if (deviceId != null) {
            hiMap.callSuccess(deviceId);
        } else {
            hiMap.callFail("no data");
        }
    }

    @JSBridgeMethod
    public void getDeviceId(JBMap jBMap){
        final JsCallbackHelper hiMap = new JsCallbackHelper(jBMap);

        // Reads the same IMEI as getImei, but through HiApplication.context, so no context check
        // is made here.
        String deviceId = DeviceInfo.Imei.getIMEI(HiApplication.context);
        if (deviceId != null) {
            hiMap.callSuccess(deviceId);
        } else {
            hiMap.callFail("no data");
        }
    }

    @JSBridgeMethod
    public void getDeviceModeName(JBMap jBMap){
        final JsCallbackHelper hiMap = new JsCallbackHelper(jBMap);
        String user = Build.MODEL;
        if (user != null) {
            hiMap.callSuccess(user);
        } else {
            hiMap.callFail("no data");
        }
    }


    @JSBridgeMethod
    public void getSysVersion(JBMap jBMap){
        final JsCallbackHelper hiMap = new JsCallbackHelper(jBMap);
        int sdkVersion = Build.VERSION.SDK_INT;
        String version = Build.VERSION.RELEASE;
        // The reply carries three fields: type "android", versionInt from SDK_INT (for example
        // 30), and version from RELEASE (for example "11").
        WritableJBMap map = new WritableJBMap.Create();
        map.putString("type", "android");
        map.putInt("versionInt", sdkVersion);
        map.putString("version", version);
        hiMap.callSuccess(map.toString());
    }


    @JSBridgeMethod
    public void getScreenSize(JBMap jBMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jBMap);
        // Screen metrics need an Activity for its WindowManager, so any other context, or none,
        // fails with "Context Error".
        if (getContext() == null || !(getContext() instanceof Activity)) {
            hiMap.callFail("Context Error");
            return;
        }
        final Activity activity = (Activity)getContext();
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        PixelFormat pixFormat = new PixelFormat();
        // Fills pixFormat with the byte and bit sizes of the display's pixel format. These are
        // sent as pixelDepth and colorDepth alongside the width and height in pixels.
        PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pixFormat);
        WritableJBMap map = new WritableJBMap.Create();
        map.putInt("width", displayMetrics.widthPixels);
        map.putInt("height", displayMetrics.heightPixels);
        map.putInt("pixelDepth", pixFormat.bytesPerPixel);
        map.putInt("colorDepth", pixFormat.bitsPerPixel);
        hiMap.callSuccess(map.toString());
    }
}
