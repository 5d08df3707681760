/*
 * A BdSailorWebView subclass that creates and owns its chrome client and view client. It applies a
 * fixed set of web settings and hands one WebEventListener to both clients. Calls must come in
 * order: init creates the clients, and setWebController dereferences them. Calling
 * setWebController before init therefore throws a NullPointerException. WebViewContainer calls
 * setDefaultSettings and then init right after construction.
 */
package com.baidu.hi.webapp.core.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.browser.sailor.BdSailorWebSettings;
import com.baidu.browser.sailor.BdSailorWebView;
import com.baidu.hi.jsbridge.common.IWebView;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.webkit.sdk.WebSettings;

public class HiWebView extends BdSailorWebView implements IWebView {
    /**
     * Both client fields are null until init assigns them.
     */
    private HiWebChromeClient mHiWebChromeClient;
    private HiWebViewClient mWebViewClient;

    public HiWebView(Context context) {
        super(context);
    }

    public HiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public HiWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 初始化设置
     */
    public void init() {
        // Each call builds fresh clients. Calling init a second time replaces them and drops any
        // listener set on the old ones.
        mWebViewClient = new HiWebViewClient();
        setWebViewClient(mWebViewClient);
        mHiWebChromeClient = new HiWebChromeClient();
        setWebChromeClient(mHiWebChromeClient);
    }


    /**
     * 设置网页通用属性
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void setDefaultSettings() {
        Context context = getContext();
        BdSailorWebSettings settings = getSettings();
        // If the engine returns no settings object, nothing is configured.
        if (settings != null) {
            settings.setJavaScriptEnabled(true);
            settings.setLightTouchEnabled(false);
            settings.setNeedInitialFocus(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            // This encoding applies only to pages that do not declare their own charset.
            settings.setDefaultTextEncodingName("GBK");
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAppCacheEnabled(true);
            // Pages loaded from file URLs may not read content from other origins.
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(2);
            // Without a context, the geolocation, database and app-cache paths keep the engine's
            // defaults. Each getDir call returns an app-private directory, creating it if needed.
            if (context != null) {
                // Set the dir of the cache db for geolocation
                settings.setGeolocationDatabasePath(context.getDir("geolocation", 0).getPath());
                // Set the dir of the cache db for local storage
                settings.setDatabasePath(context.getDir("databases", 0).getPath());
                // Set appcache path
                settings.setAppCachePath(context.getDir("appcache", 0).getPath());
            }
            settings.setPluginState(WebSettings.PluginState.OFF);
            // Pairs with HiWebChromeClient.onCreateWindow, which reloads in place instead of
            // opening windows.
            settings.setSupportMultipleWindows(false);
            settings.setDisplayZoomControls(false);
        }
    }

    /**
     * 设置WebView的 UserAgent
     */
    public void setProductInfoOfUserAgent() {
        // Null settings leave the user agent unchanged.
        if (getSettings() != null) {
            // The whole user agent string is replaced by the value from CommonUtils.
            getSettings().setUserAgentString(CommonUtils.getUserAgent());
        }
    }

    /**
     * 设置LongClick
     */
    public void setOnLongClick(View.OnLongClickListener listener) {
        setOnLongClickListener(listener);
    }

    public void setWebController(WebEventListener webEventListener) {
        // Both clients get the same listener, so page, navigation and chrome events all arrive at
        // one object.
        mHiWebChromeClient.setWebController(webEventListener);
        mWebViewClient.setIWebEvenListener(webEventListener);
    }

    @Override
    public void evaluateJavascript(final String script) {
        // The single-argument IWebView form runs the script with a null result callback, so the
        // script's return value is discarded.
        evaluateJavascript(script, null);
    }
}
