/*
 * Reports the device's network type to web pages under the device and connection module names,
 * either once on request or through a listener. Both paths turn the integer type code into a
 * string for the page's success callback. The code comes from NetworkUtil for a single request and
 * from the web support object for the listener.
 */
package com.baidu.hi.webapp.core.webview.module.device;

import android.content.Context;

import com.baidu.hi.HiApplication;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.webapp.core.webview.presenters.WebViewPresenter2;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

/**
 * 功能：当前网络状态
 */
public class DeviceConnectModule extends HiModule {

    @Override
    public String[] getMultiModule() {
        return new String[] { DevicePlatform.MODULE_DEVICE, DevicePlatform.MODULE_CONNECTION };
    }

    /**
     * 返回网络状态
     * @return 网络类型
     */
    @JSBridgeMethod
    public int get(JBMap jBMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jBMap);
        final Context context = HiApplication.context;
        // The code is sent to the page as text and is also returned as the method's int result.
        final int networkType = NetworkUtil.getNetTypeCode(context);
        hiMap.callSuccess(String.valueOf(networkType));
        return networkType;
    }

    @JSBridgeMethod
    public void listener(JBMap jBMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jBMap);
        try {
            // The listener is handed to getWebSupport(). Its onSuccess and onFail reuse the helper
            // built for this call, so every later report goes to this page's callbacks.
            getWebSupport().setConnectionListener(new WebViewPresenter2.IntSuccessCallback() {
                @Override
                public void onSuccess(int netType) {
                    hiMap.callSuccess(String.valueOf(netType));
                }

                public void onFail() {
                    hiMap.callFail("fail");
                }
            });
        } catch (Exception e) {
            hiMap.callFail("fail");
        }
    }
}
