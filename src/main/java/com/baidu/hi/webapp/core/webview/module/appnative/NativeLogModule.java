/*
 * Lets a page write a line to the app's debug log under the NativeLogModule tag; a null message is
 * skipped, and nothing is sent back.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.HiModule;

public class NativeLogModule extends HiModule {

    private static final String TAG = "NativeLogModule";

    @Override
    public String[] getMultiModule() {
        return new String[]{AppnativePlatform.APPNATIVE, AppnativePlatform.MODULE_LOG};
    }

    @JSBridgeMethod
    public void print(String params) {
        if (params != null) {
            LogUtil.d(TAG, params);
        }
    }
}
