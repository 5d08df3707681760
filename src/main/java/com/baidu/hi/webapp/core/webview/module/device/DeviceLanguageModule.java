/*
 * Answers language and screen-width queries from web pages under the device and language module
 * names, with each result returned through a success callback.
 */
package com.baidu.hi.webapp.core.webview.module.device;

import com.baidu.hi.HiApplication;
import com.baidu.hi.jsbridge.module.JBCallback;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

import java.util.Locale;

/**
 * 功能：语言模块
 */

public class DeviceLanguageModule extends HiModule {

    @Override
    public String[] getMultiModule() {
        return new String[] { DevicePlatform.MODULE_DEVICE, DevicePlatform.MODULE_LANGUAGE };
    }

    /**
     * 返回当前语言："zh-Hans" 或 "en"
     * @param jBMap
     */
    @JSBridgeMethod
    public void getCurrent(JBMap jBMap) {
        final JsCallbackHelper hiMap = new JsCallbackHelper(jBMap);
        Locale locale = HiApplication.getAppLocale();
        // Only a locale equal to Locale.CHINA (zh_CN) yields "zh-Hans". Every other locale,
        // including other Chinese ones such as zh_TW, falls back to "en".
        String pLanguageType = locale.equals(Locale.CHINA) ? "zh-Hans" : "en";
        hiMap.callSuccess(pLanguageType);
    }

    /**
     * 通过onsuccess回调返回设备宽
     * @param jBMap
     */
    @JSBridgeMethod
    public void getSize(JBMap jBMap){
        // Width comes from the module's context and is sent as a string through the page's
        // "onsuccess" callback. Nothing is sent if the map or that callback is absent.
        int deviceWidth = CommonUtils.getScreenWidth(getContext());//设备宽
        if(jBMap != null){
            final JBCallback callback = jBMap.getCallback("onsuccess");
            if(callback != null){
                callback.apply(String.valueOf(deviceWidth));
            }
        }
    }
}
