/*
 * Forwards page-loading callbacks to the same WebEventListener used by HiWebChromeClient: start,
 * finish, errors, HTTP auth, SSL errors, key events, URL overrides and request interception.
 * Notification callbacks run super first and then the listener. The three decision callbacks use
 * the listener's result exclusively when one is set and fall back to super only without a
 * listener. The auth and SSL callbacks never call super, so their handlers are left entirely to
 * the listener. The class and most overrides are final, so behaviour changes belong in the
 * listener.
 */
package com.baidu.hi.webapp.core.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.KeyEvent;

import com.baidu.browser.sailor.BdSailorWebView;
import com.baidu.browser.sailor.BdSailorWebViewClient;
import com.baidu.webkit.sdk.HttpAuthHandler;
import com.baidu.webkit.sdk.SslErrorHandler;
import com.baidu.webkit.sdk.WebResourceResponse;

public final class HiWebViewClient extends BdSailorWebViewClient {
    /**
     * Set by HiWebView.setWebController. While it is null, the notification and decision callbacks
     * use only the superclass behaviour.
     */
    private WebEventListener mWebEvenListener = null;

    public final void setIWebEvenListener(WebEventListener evenListener) {
        mWebEvenListener = evenListener;
    }

    public WebEventListener getWebEvenListener() {
        return mWebEvenListener;
    }

    /********************WebViewClient***********************/
    /**
     * Page load Finished:
     */
    @Override
    public final void onPageFinished(BdSailorWebView view, String url) {
        // The default handling runs before the listener sees the finished URL.
        super.onPageFinished(view, url);
        if (mWebEvenListener != null) {
            mWebEvenListener.onPageFinished((HiWebView) view, url);
        }
    }

    /**
     * Report an error to the host application
     */
    @Override
    public final void onReceivedError(BdSailorWebView view, int errorCode, String description, String failingUrl) {
        // The error is passed on unchanged, including the numeric errorCode from the engine.
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (mWebEvenListener != null) {
            mWebEvenListener.onReceivedError((HiWebView) view, errorCode, description, failingUrl);
        }
    }

    @Override
    public final void onReceivedHttpAuthRequest(BdSailorWebView view, HttpAuthHandler handler,
                                                String host,
                                                String realm) {
        // Super is not called, so the listener alone decides whether to proceed with or cancel the
        // auth handler. With no listener the handler is not touched.
        if (mWebEvenListener != null) {
            mWebEvenListener.onReceivedHttpAuthRequest((HiWebView) view, handler, host, realm);
        }
    }

    @Override
    public final void onReceivedSslError(BdSailorWebView view, SslErrorHandler handler, SslError error) {
        if (mWebEvenListener != null) {
            // Likewise for SSL: only the listener acts on the handler, and with no listener
            // nothing is done with it.
            mWebEvenListener.onReceivedSslError((HiWebView) view, handler, error);
        }
    }

    @Override
    public final void onPageStarted(BdSailorWebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (mWebEvenListener != null) {
            mWebEvenListener.onPageStarted((HiWebView)view, url, favicon);
        }
    }

    @Override
    public final boolean shouldOverrideKeyEvent(BdSailorWebView view, KeyEvent event) {
        // With a listener, its answer alone decides whether the key is consumed. Super is used
        // only when no listener is set.
        return mWebEvenListener != null ? mWebEvenListener.shouldOverrideKeyEvent((HiWebView) view, event)
                : super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(BdSailorWebView view, String url) {
        // Same rule for navigation: the listener fully decides whether the engine loads the URL.
        return mWebEvenListener != null ? mWebEvenListener.shouldOverrideUrlLoading((HiWebView) view, url)
                : super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(BdSailorWebView view, String url) {
        WebResourceResponse webResourceResponse = null;
        if (mWebEvenListener != null) {
            webResourceResponse = mWebEvenListener.shouldInterceptRequest((HiWebView) view, url);
        }
        // When a listener exists, its response is returned even if it is null, and super is not
        // consulted. Super is used only when no listener is set.
        return null == mWebEvenListener ? super.shouldInterceptRequest(view, url) : webResourceResponse;
    }
}
