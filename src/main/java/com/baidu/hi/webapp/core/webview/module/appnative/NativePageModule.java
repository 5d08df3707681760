/*
 * Pushes page lifecycle events from the native side into JavaScript. Its static methods build the
 * listener name BdHiJs.appnative.page.onPause or BdHiJs.appnative.page.onResume and pass it, with
 * any extra arguments, to the given web view through the inherited callJsListener.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.baidu.hi.jsbridge.common.IWebView;
import com.baidu.hi.webapp.utils.HiListenerModule;

public class NativePageModule extends HiListenerModule{
    private static final String moduleName = "appnative.page";

    @Override
    public String getModuleName() {
        return moduleName;
    }

    public static void onPause(IWebView webView, Object... objects) {
        callJsListener(String.format("%s.%s.onPause", "BdHiJs", moduleName), webView, objects);
    }

    public static void onResume(IWebView webView, Object... objects) {
        callJsListener(String.format("%s.%s.onResume", "BdHiJs", moduleName), webView, objects);
    }
}
