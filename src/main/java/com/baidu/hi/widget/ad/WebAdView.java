/*
 * Shows a web ad by loading the configured path in a WebView with JavaScript and file access
 * enabled. A page passes a link to the app by calling prompt(), and the chrome client hands the
 * prompt message to openLink. getView builds the WebView and must run before show, which loads
 * entity.filepath and reports success at once.
 */
package com.baidu.hi.widget.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.hi.eapp.entity.SplashConfEntity;

/**
 * web广告
 */
public class WebAdView implements AdFactory.AdView {

    /**
     * 开发广告实体配置
     */
    private final SplashConfEntity entity;

    /**
     * 广告回调
     */
    final AdListener listener;

    private WebView webView;

    /**
     * 构造函数
     * 
     * @param entity 开发广告实体配置
     * @param listener 广告回调
     */
    public WebAdView(SplashConfEntity entity, AdListener listener) {
        this.entity = entity;
        this.listener = listener;
    }

    @SuppressLint({"SetJavaScriptEnabled", "ObsoleteSdkInt"})
    @Override
    public View getView(Context context) {
        webView = new WebView(context);
        // 移除系统注入的JS接口
        if (11 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 17) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        // Password saving is switched off only on API 18 and below.
        if (Build.VERSION.SDK_INT <= 18) {
            // 禁止保存密码
            webView.getSettings().setSavePassword(false);
        }

        // File access is enabled because entity.filepath goes straight to loadUrl, so the WebView
        // may need to open a file URL.
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Every prompt() call from the page is treated as a link request, with its message
                // used as the URL; the default prompt handling then runs as well.
                listener.openLink(message);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        return webView;
    }

    @Override
    public boolean show() {
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(entity.filepath);
        // Success is reported as soon as loading starts, and page load errors do not call
        // onAdClosed, so the ad ends only through the countdown or a click.
        return true;
    }

    @Override
    public void hide() {

    }

    @Override
    public void setMuted(boolean muted) {

    }
}
