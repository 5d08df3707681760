/*
 * Exposes a fixed SDK version number, 22, to page scripts through a bridge module registered under
 * "sdk" and SdkPlatform.MODULE_VERSION.
 */
package com.baidu.hi.webapp.core.webview.module.sdk;

import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.webapp.utils.HiModule;

/**
 * Sdk 模块, 暴露给js调用的sdk方法.
 */

public class SdkVersionModule extends HiModule {

    public SdkVersionModule() {
    }

    @Override
    public String[] getMultiModule() {
        return new String[]{"sdk", SdkPlatform.MODULE_VERSION};
    }

    @JSBridgeMethod
    public int get() {
        return 22;
    }

}
