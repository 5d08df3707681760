/*
 * Forwards the browser engine's page-chrome callbacks to one WebEventListener: console messages,
 * JavaScript dialogs, geolocation prompts, file choosers, full-screen custom views, progress and
 * titles. HiWebView.init creates the client, and HiWebView.setWebController later hands it the
 * listener. Until then the field is null, and most callbacks fall back to the superclass. Most
 * boolean callbacks ask the listener first and consult super only when the listener returns false.
 * The onShowFileChooser callback instead returns the listener's answer directly. The geolocation
 * and openFileChooser callbacks do nothing at all without a listener. Casts to HiWebView assume
 * the client is only attached to a HiWebView.
 */
package com.baidu.hi.webapp.core.webview;

import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.baidu.browser.sailor.BdSailorWebChromeClient;
import com.baidu.browser.sailor.BdSailorWebView;
import com.baidu.webkit.sdk.ConsoleMessage;
import com.baidu.webkit.sdk.GeolocationPermissions;
import com.baidu.webkit.sdk.JsPromptResult;
import com.baidu.webkit.sdk.JsResult;
import com.baidu.webkit.sdk.ValueCallback;
import com.baidu.webkit.sdk.WebChromeClient;

public class HiWebChromeClient extends BdSailorWebChromeClient {
    /**
     * The single receiver for every forwarded event. Each callback null-checks it because it stays
     * unset until setWebController runs.
     */
    private WebEventListener mWebEvenListener;

    /**
     * Package-private, so instances come from HiWebView.init in this package.
     */
    HiWebChromeClient() {}

    /*******************HiWebChromeClient**********************/
    /**
     * 设置Web控制器
     *
     * @param webEvenListener Web控制器
     */
    void setWebController(WebEventListener webEvenListener) {
        mWebEvenListener = webEvenListener;
    }

    @Override
    public View getVideoLoadingProgressView(BdSailorWebView webView) {
        View view = null;
        // If the listener is absent or returns null, the engine's default progress view from super
        // is used instead.
        if (mWebEvenListener != null) {
            view = mWebEvenListener.getVideoLoadingProgressView();
        }
        if (null == view) {
            view = super.getVideoLoadingProgressView(webView);
        }
        return view;
    }

    @Override
    public boolean onConsoleMessage(BdSailorWebView view, ConsoleMessage consoleMessage) {
        boolean handleResult = false;
        if (mWebEvenListener != null) {
            handleResult = mWebEvenListener.onConsoleMessage(consoleMessage);
        }
        // Short-circuit order means super is consulted only when the listener returns false. A
        // listener returning true suppresses the default console handling.
        return handleResult || super.onConsoleMessage(view, consoleMessage);
    }

    /**
     * 不新建窗口，在当前webview中重新加载当前地址
     */
    @Override
    public boolean onCreateWindow(final BdSailorWebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        // Opening a new window is replaced by reloading the current URL in this same view.
        // Returning true reports the request as handled. HiWebView also turns off multiple-window
        // support.
        view.loadUrl(view.getUrl());
        return true;
    }

    /**
     * 窗口处理WebPrompt
     */
    @Override
    public boolean onJsPrompt(BdSailorWebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {
        boolean handleResult = false;
        
        // A null or empty prompt message skips the listener and goes straight to the engine's
        // default prompt handling.
        if (!TextUtils.isEmpty(message)) {
            if (mWebEvenListener != null) {
                handleResult = mWebEvenListener.onJsPrompt((HiWebView) view, url, message, defaultValue,
                        result);
            }
        }
        
        return handleResult || super.onJsPrompt(view, url, message, defaultValue,
                result);
    }

    /**
     * 窗口处理WebAlert：
     */
    @Override
    public boolean onJsAlert(BdSailorWebView view, String url, String message, JsResult result) {
        boolean handleResult = false;
        if (mWebEvenListener != null) {
            // Same pattern as the other dialogs: a listener result of true stops super from
            // showing its own dialog.
            handleResult = mWebEvenListener.onJsAlert((HiWebView) view, url, message, result);
        }
        return handleResult || super.onJsAlert(view, url, message, result);
    }

    /**
     * 窗口处理WebBeforeUnload：
     */
    @Override
    public boolean onJsBeforeUnload(BdSailorWebView view, String url, String message,
                                    JsResult jsResult) {
        boolean handleResult = false;
        if (mWebEvenListener != null) {
            handleResult = mWebEvenListener.onJsBeforeUnload((HiWebView) view, url, message, jsResult);
        }
        return handleResult || super.onJsBeforeUnload(view, url, message, jsResult);
    }

    /**
     * 窗口处理WebConfirm：
     */
    @Override
    public boolean onJsConfirm(BdSailorWebView view, String url, String message, JsResult result) {
        boolean handleResult = false;
        if (mWebEvenListener != null) {
            handleResult = mWebEvenListener.onJsConfirm((HiWebView) view, url, message, result);
        }
        return handleResult ||
                super.onJsConfirm(view, url, message, result);
    }

    /**
     * Geolocation permissions
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(BdSailorWebView view, String origin,
                                                   GeolocationPermissions.Callback callback) {
        // With no listener, the callback is never invoked and super is not called, so no
        // permission answer is given from here.
        if (mWebEvenListener != null) {
            mWebEvenListener.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    @Override
    public boolean onHideCustomView(BdSailorWebView view) {
        // Super runs first, then the listener. True is returned whether or not a listener exists.
        super.onHideCustomView(view);
        if (mWebEvenListener != null) {
            mWebEvenListener.onHideCustomView();
        }
        return true;
    }

    @Override
    public void onProgressChanged(BdSailorWebView view, int newProgress) {
        // The listener is notified after the default progress handling.
        // WebViewContainer.setProgress is the kind of consumer that can drive a progress bar from
        // this value.
        super.onProgressChanged(view, newProgress);
        if (mWebEvenListener != null) {
            mWebEvenListener.onProgressChanged((HiWebView) view, newProgress);
        }
    }

    @Override
    public void openFileChooser(BdSailorWebView view, ValueCallback uploadMsg, String acceptType) {
        if (mWebEvenListener != null) {
            // This older overload has no capture argument, so an empty string is passed to keep
            // the listener's three-argument call uniform.
            mWebEvenListener.openFileChooser(uploadMsg, acceptType, "");
        }
    }

    @Override
    public void openFileChooser(BdSailorWebView view, ValueCallback uploadMsg) {
        if (mWebEvenListener != null) {
            // Both accept type and capture become empty strings for this oldest overload.
            mWebEvenListener.openFileChooser(uploadMsg, "", "");
        }
    }

    @Override
    public void openFileChooser(BdSailorWebView webView, ValueCallback uploadMsg, String acceptType, String capture) {
        if (mWebEvenListener != null) {
            mWebEvenListener.openFileChooser(uploadMsg, acceptType, capture);
        }
    }

    @Override
    public boolean onShowFileChooser(BdSailorWebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if(mWebEvenListener != null) {
            // When a listener exists, its boolean is returned as is, and super is not consulted
            // even when the listener returns false.
            return mWebEvenListener.onShowFileChooser((HiWebView) webView, filePathCallback, fileChooserParams);
        }
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public void onReceivedTitle(BdSailorWebView view, String title) {
        super.onReceivedTitle(view, title);
        if (mWebEvenListener != null) {
            // The page's current URL is passed along with the title, so the listener can tell
            // which page the title belongs to.
            mWebEvenListener.onReceivedTitle((HiWebView)view, title, view.getUrl());
        }
    }

    @Override
    public boolean onShowCustomView(BdSailorWebView view, View paramView, final WebChromeClient.CustomViewCallback paramCustomViewCallback) {
        // Both custom-view overloads call super first, then notify the listener, and always return
        // true.
        super.onShowCustomView(view, paramView, paramCustomViewCallback);
        if (mWebEvenListener != null) {
            mWebEvenListener.onShowCustomView(paramView, paramCustomViewCallback);
        }
        return true;
    }

    @Override
    @Deprecated
    public boolean onShowCustomView(BdSailorWebView view, View paramView, int paramInt, final WebChromeClient.CustomViewCallback paramCustomViewCallback) {
        super.onShowCustomView(view, paramView, paramInt, paramCustomViewCallback);
        if (mWebEvenListener != null) {
            // The deprecated overload also forwards its extra int argument unchanged to the
            // listener.
            mWebEvenListener.onShowCustomView(paramView, paramInt, paramCustomViewCallback);
        }
        return true;
    }
}
