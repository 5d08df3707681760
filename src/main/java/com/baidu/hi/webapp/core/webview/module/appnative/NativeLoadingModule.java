/*
 * Shows and hides a loading indicator for the page through the web support: show passes the tips
 * text, and dismiss asks for a delayed hide rather than an immediate one.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.webapp.utils.HiModule;

public class NativeLoadingModule extends HiModule {
    @Override
    public String[] getMultiModule() {
        return new String[]{AppnativePlatform.APPNATIVE, AppnativePlatform.MODULE_LOADING};
    }

    @JSBridgeMethod
    public void show(String tips) {
        getWebSupport().showLoadingProgress(tips);
    }

    @JSBridgeMethod
    public void dismiss() {
        getWebSupport().hideLoadingProgressDelay();
    }
}
