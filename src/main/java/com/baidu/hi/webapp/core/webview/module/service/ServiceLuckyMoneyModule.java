/*
 * Bridge module under "service" and "luckymoney". Its single method, named "myrecord" for the
 * page, logs the call and hands it to the web support's lucky money record action, taking no
 * params and sending no reply.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.HiModule;

/**
 * 红包管理
 *
 */
public class ServiceLuckyMoneyModule extends HiModule {
    private static final String TAG = "ServiceLuckyMoneyModule";

    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "luckymoney"};
    }

    /**
     * 我的红包记录
     */
    @JSBridgeMethod(methodName = "myrecord")
    public void myRecord() {
        LogUtil.d(TAG, "WebApp::luckyMoneyMyRecord");
        getWebSupport().luckyMoneyMyRecord();
    }
}
