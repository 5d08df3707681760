package com.baidu.browser.sailor;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.KeyEvent;

import com.baidu.webkit.sdk.HttpAuthHandler;
import com.baidu.webkit.sdk.SslErrorHandler;
import com.baidu.webkit.sdk.WebResourceResponse;

/**
 * The page-loading events of a BdSailorWebView. By default a link loads in the same view, nothing
 * is intercepted, an authentication request and an SSL error are refused.
 */
public class BdSailorWebViewClient {

    public void onPageStarted(BdSailorWebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(BdSailorWebView view, String url) {
    }

    public void onReceivedError(BdSailorWebView view, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedHttpAuthRequest(BdSailorWebView view, HttpAuthHandler handler, String host,
                                          String realm) {
        handler.cancel();
    }

    public void onReceivedSslError(BdSailorWebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    public boolean shouldOverrideKeyEvent(BdSailorWebView view, KeyEvent event) {
        return false;
    }

    public boolean shouldOverrideUrlLoading(BdSailorWebView view, String url) {
        return false;
    }

    public WebResourceResponse shouldInterceptRequest(BdSailorWebView view, String url) {
        return null;
    }
}
