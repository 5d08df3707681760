package com.baidu.browser.sailor;

import android.content.Context;
import android.os.Build;

/**
 * The web engine of the process. On this platform its pages are shown by android.webkit, so
 * starting it only records that it was started and with which application context.
 */
public final class BdSailor {

    private static final BdSailor INSTANCE = new BdSailor();

    private volatile boolean init;

    private volatile boolean webkitEnabled = true;

    private Context appContext;

    private BdSailor() {
    }

    public static BdSailor getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the engine on the calling thread: SailorInitTask starts sailor with the engine's
     * context (WebViewFactory), then its webkit (not enabled when disableWebkit); listener, when
     * given, hears when webkit is there.
     */
    public void start(com.baidu.browser.sailor.webkit.loader.IWebkitLoaderListener listener, boolean disableWebkit) {
        new SailorInitTask(listener, disableWebkit).run();
    }

    public synchronized void init(Context context, String workspace) {
        appContext = context == null ? null : context.getApplicationContext();
        init = true;
    }

    public boolean isInit() {
        return init;
    }

    public void setWebkitEnable(boolean enabled) {
        webkitEnabled = enabled;
    }

    public void initWebkit(String packageName, boolean hasEngineLibrary) {
        init = true;
        // android.webkit needs no loading: the listeners hear at once that it is there
        java.util.List<com.baidu.browser.sailor.webkit.loader.IWebkitLoaderListener> toTell;
        synchronized (listeners) {
            toTell = new java.util.ArrayList<>(listeners);
        }
        for (com.baidu.browser.sailor.webkit.loader.IWebkitLoaderListener listener : toTell) {
            listener.onInstallZeusSDKSuccess();
        }
    }

    private final java.util.List<com.baidu.browser.sailor.webkit.loader.IWebkitLoaderListener> listeners =
            new java.util.ArrayList<>();

    public void addListener(com.baidu.browser.sailor.webkit.loader.IWebkitLoaderListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Drops the pages and resources the engine has cached; with includeDiskFiles also those on disk.
     */
    public void clearCache(boolean includeDiskFiles) {
        if (appContext != null && webkitEnabled) {
            android.webkit.WebView view = new android.webkit.WebView(appContext);
            view.clearCache(includeDiskFiles);
            view.destroy();
        }
    }

    public String getZeusVersionName() {
        return "android.webkit " + Build.VERSION.RELEASE;
    }

    public String getSDKVersionName() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }
}
