/*
 * Lets a page set the navigation bar background colour through the bridge under appnative and
 * navigationbar. The data string is parsed into a colour object and passed to the web support
 * object, and the boolean it returns decides whether the page gets success or failure.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.core.webview.presenters.ColorFastJson;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

public class NativeNaviModule extends HiModule {
    private static final String TAG = "NativeNaviModule";

    @Override
    public String[] getMultiModule() {
        return new String[]{"appnative","navigationbar"};
    }

    /**
     * Exposed to JavaScript as bgcolor rather than under the Java method name.
     */
    @JSBridgeMethod(methodName = "bgcolor")
    public void setBgColor(JBMap jsBridgeMapEntry) {
        JsCallbackHelper hiMap = new JsCallbackHelper(jsBridgeMapEntry);
        // Stays false for empty data or a null parse result, so those cases report failure just
        // like a colour the web support refuses.
        boolean isSuccessful = false;
        LogUtil.d(TAG, "WebApp:naviBarBgColor");
        String dataJSON = hiMap.getDataString();
        if (!TextUtils.isEmpty(dataJSON)) {
            ColorFastJson colorFastJson = JSON.parseObject(dataJSON, ColorFastJson.class);
            if (colorFastJson != null) {
                isSuccessful = getWebSupport().naviBarBgColor(colorFastJson.getColor());
            }
        }
        if (isSuccessful) {
            hiMap.notifySuccess();
        } else {
            hiMap.callFail();
        }
    }
}
