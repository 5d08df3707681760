/*
 * Gathers into one interface the callbacks of both the page client and the chrome client of a
 * HiWebView. One object can therefore handle loading, page dialogs, file choosers and full-screen
 * views. Implementers must provide every method, since no empty adapter is declared here. Boolean
 * results follow the standard web view clients these methods mirror: true means the listener
 * handles the event itself.
 */
package com.baidu.hi.webapp.core.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;

import com.baidu.webkit.sdk.ConsoleMessage;
import com.baidu.webkit.sdk.GeolocationPermissions;
import com.baidu.webkit.sdk.HttpAuthHandler;
import com.baidu.webkit.sdk.JsPromptResult;
import com.baidu.webkit.sdk.JsResult;
import com.baidu.webkit.sdk.SslErrorHandler;
import com.baidu.webkit.sdk.ValueCallback;
import com.baidu.webkit.sdk.WebChromeClient;
import com.baidu.webkit.sdk.WebResourceResponse;

/**
 * What a HiWebView's page and chrome clients hand on: page loading, the page's dialogs and
 * prompts, file choosers and full-screen views.
 */
public interface WebEventListener {

    Activity getActivity();

    View getVideoLoadingProgressView();

    boolean onConsoleMessage(ConsoleMessage consoleMessage);

    boolean onHideCustomView();

    /**
     * Returning true means the listener takes over the dialog. As with the standard clients,
     * result must then be confirmed or cancelled, or the page's script stays blocked.
     */
    boolean onJsAlert(HiWebView view, String url, String message, JsResult result);

    boolean onJsBeforeUnload(HiWebView view, String url, String message, JsResult result);

    boolean onJsConfirm(HiWebView view, String url, String message, JsResult result);

    boolean onJsPrompt(HiWebView view, String url, String message, String defaultValue, JsPromptResult result);

    /**
     * Returning null lets the request load normally, as in the standard web view client.
     */
    WebResourceResponse shouldInterceptRequest(HiWebView view, String url);

    void onPageFinished(HiWebView view, String url);

    void onPageStarted(HiWebView view, String url, Bitmap favicon);

    void onProgressChanged(HiWebView view, int newProgress);

    void onReceivedError(HiWebView view, int errorCode, String description, String failingUrl);

    void onReceivedHttpAuthRequest(HiWebView view, HttpAuthHandler handler, String host, String realm);

    void onReceivedSslError(HiWebView view, SslErrorHandler handler, SslError error);

    void onReceivedTitle(HiWebView view, String title, String url);

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    /**
     * An overload that also carries the screen orientation the page asks for.
     */
    void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

    /**
     * The older file chooser form, which returns nothing. onShowFileChooser is the newer form and
     * reports through its return value whether it will answer the callback.
     */
    void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture);

    boolean shouldOverrideKeyEvent(HiWebView view, KeyEvent event);

    /**
     * Returning true stops the web view from loading the url itself.
     */
    boolean shouldOverrideUrlLoading(HiWebView view, String url);

    void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);

    boolean onShowFileChooser(HiWebView webView, ValueCallback filePathCallback,
                              WebChromeClient.FileChooserParams fileChooserParams);
}
