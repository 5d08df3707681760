/*
 * Lets the page ask the web support to refresh cookies for a url taken from the request data, and
 * reports the outcome through the JS callback.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

public class ServiceCookieModule extends HiModule {
    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "cookie"};
    }
    
    /**
     * 刷新cookie
     *
     * @param map js交互数据
     */
    @JSBridgeMethod
    public void refreshCookie(JBMap map) {
        final JsCallbackHelper result = new JsCallbackHelper(map);
        try {
            String data = result.getDataString();
            // Empty data fails with "no data". Data that parses to a null object still reports
            // success without refreshing, and an absent url key passes null to refreshCookie.
            if (data != null && data.length() > 0) {
                //获取参数
                JSONObject dataJson = JSON.parseObject(data);
                if (dataJson != null) {
                    String url = dataJson.getString("url");
                    getWebSupport().refreshCookie(url);
                }
                // Success is sent as soon as refreshCookie returns; any exception replies with its
                // message.
                result.notifySuccess();
            } else {
                //参数不能为空
                result.callFail("no data");
            }
        } catch (Exception e) {
            //接口执行出错
            result.callFail(e.getMessage());
        }
    }
}
