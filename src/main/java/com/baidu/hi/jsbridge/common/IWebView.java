package com.baidu.hi.jsbridge.common;

import android.content.Context;

/**
 * A web view that is not an android.webkit.WebView but can take the bridge's script.
 */
public interface IWebView {

    Context getContext();

    void loadUrl(String url);

    void evaluateJavascript(String script);
}
