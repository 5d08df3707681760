/*
 * Wraps one view's android.webkit settings. Most setters hand the value straight on. Light touch,
 * render priority, app cache, database and geolocation paths and plugin state are held only in
 * fields of this object. Both getters read android.webkit, so they also see values set directly on
 * the same settings.
 */
package com.baidu.browser.sailor;

import com.baidu.webkit.sdk.WebSettings;

/**
 * The settings of a BdSailorWebView, handed on to the android.webkit settings of the page view.
 */
public class BdSailorWebSettings {

    /**
     * Fixed at construction. Each forwarding setter writes into it at once, so a change reaches
     * the page with no separate apply step.
     */
    private final android.webkit.WebSettings settings;

    /** Values android.webkit has no setting for any more; kept as given. */
    private boolean lightTouch;
    /**
     * Like lightTouch, these are held only here and are not passed to settings.
     */
    private WebSettings.RenderPriority renderPriority;
    private boolean appCacheEnabled;
    private String appCachePath;
    private String geolocationDatabasePath;
    private String databasePath;
    private WebSettings.PluginState pluginState;

    /**
     * Package-private. BdSailorWebView creates one on its first getSettings call and returns the
     * same object after that.
     */
    BdSailorWebSettings(android.webkit.WebSettings settings) {
        this.settings = settings;
    }

    public void setJavaScriptEnabled(boolean flag) {
        settings.setJavaScriptEnabled(flag);
    }

    public boolean getJavaScriptEnabled() {
        return settings.getJavaScriptEnabled();
    }

    /**
     * Light touch is gone from android.webkit; the value is kept only.
     */
    public void setLightTouchEnabled(boolean enabled) {
        lightTouch = enabled;
    }

    public void setNeedInitialFocus(boolean flag) {
        settings.setNeedInitialFocus(flag);
    }

    public void setLoadsImagesAutomatically(boolean flag) {
        settings.setLoadsImagesAutomatically(flag);
    }

    public void setSupportZoom(boolean support) {
        settings.setSupportZoom(support);
    }

    public void setBuiltInZoomControls(boolean enabled) {
        settings.setBuiltInZoomControls(enabled);
    }

    public void setDisplayZoomControls(boolean enabled) {
        // Takes effect only while built-in zoom controls are on.
        settings.setDisplayZoomControls(enabled);
    }

    public void setDefaultTextEncodingName(String encoding) {
        settings.setDefaultTextEncodingName(encoding);
    }

    public void setLoadWithOverviewMode(boolean overview) {
        settings.setLoadWithOverviewMode(overview);
    }

    public void setUseWideViewPort(boolean use) {
        // With false, the layout width is the view's own width and the page's viewport meta tag is
        // not honoured.
        settings.setUseWideViewPort(use);
    }

    public void setRenderPriority(WebSettings.RenderPriority priority) {
        renderPriority = priority;
    }

    public void setDatabaseEnabled(boolean flag) {
        settings.setDatabaseEnabled(flag);
    }

    public void setDomStorageEnabled(boolean flag) {
        settings.setDomStorageEnabled(flag);
    }

    /**
     * The application cache is gone from android.webkit; the value is kept only.
     */
    public void setAppCacheEnabled(boolean flag) {
        appCacheEnabled = flag;
    }

    public void setAppCachePath(String path) {
        appCachePath = path;
    }

    public void setAllowUniversalAccessFromFileURLs(boolean flag) {
        // With true, script in a page loaded from a file URL may read content from any origin.
        settings.setAllowUniversalAccessFromFileURLs(flag);
    }

    public void setMixedContentMode(int mode) {
        // mode takes android.webkit's WebSettings.MIXED_CONTENT_* constants, which decide whether
        // a secure page loads insecure content.
        settings.setMixedContentMode(mode);
    }

    public void setGeolocationDatabasePath(String databasePath) {
        geolocationDatabasePath = databasePath;
    }

    /**
     * Database paths are chosen by android.webkit itself; the value is kept only.
     */
    public void setDatabasePath(String databasePath) {
        this.databasePath = databasePath;
    }

    public void setPluginState(WebSettings.PluginState state) {
        pluginState = state;
    }

    public void setSupportMultipleWindows(boolean support) {
        // With true, window.open and targeted links go to the chrome client's onCreateWindow
        // instead of loading in this view.
        settings.setSupportMultipleWindows(support);
    }

    public void setUserAgentString(String ua) {
        // A null or empty string brings back android.webkit's default user agent.
        settings.setUserAgentString(ua);
    }

    public String getUserAgentString() {
        return settings.getUserAgentString();
    }

    public void setTextZoom(int textZoom) {
        // A percentage of the default text size: 100 is normal, and 150 is one and a half times
        // that size.
        settings.setTextZoom(textZoom);
    }

    public void setSavePassword(boolean save) {
        settings.setSavePassword(save);
    }

    public void setCacheMode(int mode) {
        // mode takes android.webkit's WebSettings.LOAD_* constants, such as LOAD_DEFAULT or
        // LOAD_CACHE_ELSE_NETWORK.
        settings.setCacheMode(mode);
    }
}
