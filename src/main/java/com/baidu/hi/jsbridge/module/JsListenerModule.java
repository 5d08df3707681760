package com.baidu.hi.jsbridge.module;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.baidu.hi.jsbridge.JBUtils;
import com.baidu.hi.jsbridge.common.IWebView;

/**
 * 有监听，能主动调用js方法的module继承自该类。
 */
public abstract class JsListenerModule extends JsModule {
    /**
     * 执行js方法。
     * @param action js方法名
     * @param view   webview
     * @param param  方法参数
     */
    protected final static void callJsListener(@NonNull String action, @NonNull WebView view, @Nullable Object... param) {
        // The @NonNull annotations are not checked at run time, so an empty action or a null view
        // is dropped here and nothing is sent to the page.
        if (!TextUtils.isEmpty(action) && view != null) {
            JBUtils.callJsMethod(action, view, param);
        }
    }

    /**
     * 执行js方法。
     * @param action js方法名
     * @param view   webview
     * @param param  方法参数
     */
    protected final static void callJsListener(@NonNull String action, @NonNull IWebView view, @Nullable Object... param) {
        // Same rule as the WebView overload: an empty action or a null view is silently ignored.
        if (!TextUtils.isEmpty(action) && view != null) {
            JBUtils.callJsMethod(action, view, param);
        }
    }
}
