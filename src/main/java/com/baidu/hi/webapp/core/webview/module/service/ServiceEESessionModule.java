/*
 * Forwards the page's session id request to the web support: it parses the data string as an
 * org.json object and acknowledges the call right after getSessionId returns.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

import org.json.JSONObject;

public class ServiceEESessionModule extends HiModule {
    private static final String TAG = "ServiceEESessionModule";
    public static final String LISTENER_EE_SESSION_GET = "LISTENER_EE_SESSION_GET";
    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "ee.session"};
    }

    @JSBridgeMethod
    public void get(JBMap map) {
        JsCallbackHelper result = new JsCallbackHelper(map);
        JSONObject json;
        try {
            // The callback is registered under the fixed LISTENER_EE_SESSION_GET key before
            // parsing, so registration happens even when parsing fails. Null or non-JSON data
            // throws and replies with the exception message.
            registerJsFunction(LISTENER_EE_SESSION_GET , result);
            json = new JSONObject(result.getDataString());
            getWebSupport().getSessionId(json);
            result.notifySuccess();
        } catch (Exception e) {
            LogUtil.E(TAG, "---ee.session.get  无法转成jsonObject--" + e.getMessage());
            result.callFail("ee session get exceptionexception: " + e.getMessage());
        }
    }
}
