/*
 * Default handlers for a BdSailorWebView's chrome events, meant to be overridden.
 * BdSailorWebView's chrome bridge calls them with sdk wrappers of android.webkit's objects and
 * hands their answers back to android.webkit. A show or hide of a full-screen view that the client
 * declines is done by the web view itself.
 */
package com.baidu.browser.sailor;

import android.net.Uri;
import android.os.Message;
import android.view.View;

import com.baidu.webkit.sdk.ConsoleMessage;
import com.baidu.webkit.sdk.GeolocationPermissions;
import com.baidu.webkit.sdk.JsPromptResult;
import com.baidu.webkit.sdk.JsResult;
import com.baidu.webkit.sdk.ValueCallback;
import com.baidu.webkit.sdk.WebChromeClient;

/**
 * The page's dialogs, progress, title, full-screen views and file inputs of a BdSailorWebView.
 * A method returning false leaves the event to the web view's default handling.
 */
public class BdSailorWebChromeClient {

    /**
     * Null lets android.webkit use its own progress view while a video loads.
     */
    public View getVideoLoadingProgressView(BdSailorWebView view) {
        return null;
    }

    /**
     * False lets android.webkit treat the console message in its own way.
     */
    public boolean onConsoleMessage(BdSailorWebView view, ConsoleMessage consoleMessage) {
        return false;
    }

    /**
     * False creates no window. An override returning true takes over resultMsg and must send it
     * with the new window's web view. This is only asked when multiple windows are on in
     * BdSailorWebSettings.
     */
    public boolean onCreateWindow(BdSailorWebView view, boolean isDialog, boolean isUserGesture,
                                  Message resultMsg) {
        return false;
    }

    /**
     * An override returning true must confirm or cancel result, or the page's script keeps waiting
     * for the dialog.
     */
    public boolean onJsAlert(BdSailorWebView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsBeforeUnload(BdSailorWebView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsConfirm(BdSailorWebView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsPrompt(BdSailorWebView view, String url, String message, String defaultValue,
                              JsPromptResult result) {
        return false;
    }

    /**
     * The default makes no call on callback.
     */
    public void onGeolocationPermissionsShowPrompt(BdSailorWebView view, String origin,
                                                   GeolocationPermissions.Callback callback) {
    }

    /**
     * False makes BdSailorWebView leave its own full screen, if it is showing one.
     */
    public boolean onHideCustomView(BdSailorWebView view) {
        return false;
    }

    /**
     * False has BdSailorWebView put customView in its own full-screen container.
     */
    public boolean onShowCustomView(BdSailorWebView view, View customView,
                                    WebChromeClient.CustomViewCallback callback) {
        return false;
    }

    public boolean onShowCustomView(BdSailorWebView view, View customView, int requestedOrientation,
                                    WebChromeClient.CustomViewCallback callback) {
        return false;
    }

    public void onProgressChanged(BdSailorWebView view, int newProgress) {
    }

    public void onReceivedTitle(BdSailorWebView view, String title) {
    }

    public void openFileChooser(BdSailorWebView view, ValueCallback uploadMsg) {
    }

    public void openFileChooser(BdSailorWebView view, ValueCallback uploadMsg, String acceptType) {
    }

    public void openFileChooser(BdSailorWebView view, ValueCallback uploadMsg, String acceptType, String capture) {
    }

    /**
     * An override returning true must later pass the chosen files, or null, to filePathCallback.
     */
    public boolean onShowFileChooser(BdSailorWebView view, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }
}
