package com.baidu.hi.jsbridge.module;

import android.content.Context;
import android.webkit.WebView;

import com.baidu.hi.jsbridge.common.IWebView;

/**
 * A group of methods the page can call, under the name getModuleName gives (dots make nested
 * objects: "appnative.toast" is reached as protocol.appnative.toast). The bridge sets the context
 * and the web view when it injects its script into a page.
 */
public abstract class JsModule {
    public Context mContext;
    public Object mWebView;

    protected final Context getContext() {
        return mContext;
    }

    protected IWebView getIWebView() {
        return mWebView instanceof IWebView ? (IWebView) mWebView : null;
    }

    protected WebView getWebView() {
        return mWebView instanceof WebView ? (WebView) mWebView : null;
    }

    protected Object getWebViewObject() {
        return mWebView;
    }

    public abstract String getModuleName();
}
