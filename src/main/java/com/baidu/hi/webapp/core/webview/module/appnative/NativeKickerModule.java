/*
 * Exposes a single shake method under appnative.kicker that passes straight to the web support,
 * with no arguments and no reply to the page.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.webapp.utils.HiModule;

public class NativeKickerModule extends HiModule {

    @Override
    public String[] getMultiModule() {
        return new String[]{AppnativePlatform.APPNATIVE, AppnativePlatform.MODULE_KICKER};
    }

    @JSBridgeMethod
    public void shake() {
        getWebSupport().shake();
    }
}
