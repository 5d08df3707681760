package com.baidu.hi.webapp.core.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.baidu.browser.sailor.BdSailor;
import com.baidu.browser.sailor.ISailorDownloadListener;
import com.baidu.hi.utils.LogUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Sets up the web engine once for the process, and for one screen builds the web view container
 * and hands it the screen's listeners. The screen then forwards its life cycle, keys and results.
 */
public class WebViewInitializer {

    private static final String TAG = "WebViewInitializer";

    /**
     * Height of the page-load progress line, in pixels.
     */
    private static final int PROGRESS_HEIGHT = 6;

    private final Context context;

    private Context boundContext;

    private Activity activity;

    private WebViewContainer container;

    private ProgressBar progressBar;

    private WebViewCallback webViewCallback;

    /**
     * Starts the web engine for the process; later calls do nothing. Safe to call from any
     * thread.
     */
    public static void initialize(Context context) {
        if (context == null) {
            return;
        }
        synchronized (WebViewInitializer.class) {
            BdSailor sailor = BdSailor.getInstance();
            if (!sailor.isInit()) {
                long start = System.currentTimeMillis();
                sailor.start(null, false);
                LogUtil.d(TAG, "web engine ready in " + (System.currentTimeMillis() - start) + " ms");
            }
        }
    }

    public WebViewInitializer(Context context) {
        this.context = context;
        this.boundContext = context;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * Builds the container with its web view. Any earlier container is dropped.
     */
    public void createWebView() {
        initialize(context);
        if (container != null) {
            if (container.getParent() instanceof ViewGroup) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            container.destroy();
        }
        progressBar = null;
        container = new WebViewContainer(context);
    }

    /**
     * Puts the app's user agent on the web view and adds the page-load progress line on top.
     */
    public void initWebSettings() {
        if (container == null) {
            return;
        }
        container.setProductInfoOfUserAgent();
        if (progressBar == null) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            progressBar.setVisibility(View.INVISIBLE);
            container.addProgressBar(progressBar,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PROGRESS_HEIGHT));
        }
    }

    /**
     * VISIBLE lets the progress line show while a page loads; GONE or INVISIBLE keep it hidden.
     */
    public void setProgressBarVisibility(int visibility) {
        if (container != null) {
            container.setIsShowProgressBar(visibility == View.VISIBLE);
        }
        if (progressBar != null && visibility != View.VISIBLE) {
            progressBar.setVisibility(visibility);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The context that pages opened outside the app (openInBrowser) are started from.
     */
    public void bindContext(Context context) {
        this.boundContext = context;
    }

    public void setDownloadListener(ISailorDownloadListener downloadListener) {
        if (container != null) {
            container.setDownloadListener(downloadListener);
        }
    }

    /**
     * Long presses on the page are reported to the callback by the kind of element pressed.
     */
    public void setWebViewCallback(final WebViewCallback callback) {
        this.webViewCallback = callback;
        if (container == null) {
            return;
        }
        if (callback == null) {
            container.setOnLongClickListener(null);
            return;
        }
        container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return reportLongPress();
            }
        });
    }

    boolean reportLongPress() {
        WebViewCallback callback = webViewCallback;
        if (callback == null || container == null) {
            return false;
        }
        android.webkit.WebView.HitTestResult result = container.getWebView().getHitTestResult();
        if (result == null || TextUtils.isEmpty(result.getExtra())) {
            return false;
        }
        String extra = result.getExtra();
        switch (result.getType()) {
            case android.webkit.WebView.HitTestResult.IMAGE_TYPE:
            case android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                callback.onLongPressImgAnchor(extra);
                return true;
            case android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE:
                callback.onLongPressSrcAnchor(extra);
                return true;
            case android.webkit.WebView.HitTestResult.PHONE_TYPE:
                callback.onLongPressNumber(extra);
                return true;
            case android.webkit.WebView.HitTestResult.EMAIL_TYPE:
                callback.onLongPressEmail(extra);
                return true;
            case android.webkit.WebView.HitTestResult.GEO_TYPE:
                callback.onLongPressGEO(extra);
                return true;
            default:
                return false;
        }
    }

    /**
     * The page and chrome events of the web view go to the listener; page-load progress also
     * moves the progress line. Null detaches the listener.
     */
    public void setWebEventListener(final WebEventListener listener) {
        if (container == null) {
            return;
        }
        if (listener == null) {
            container.setWebController(null);
            return;
        }
        WebEventListener withProgress = (WebEventListener) Proxy.newProxyInstance(
                WebEventListener.class.getClassLoader(), new Class<?>[]{WebEventListener.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            if ("equals".equals(method.getName())) {
                                return proxy == args[0];
                            }
                            if ("hashCode".equals(method.getName())) {
                                return System.identityHashCode(proxy);
                            }
                            return "WebEventListener(" + listener + ")";
                        }
                        if ("onProgressChanged".equals(method.getName()) && args != null && args.length == 2
                                && container != null) {
                            container.setProgress((Integer) args[1]);
                        }
                        try {
                            return method.invoke(listener, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
        container.setWebController(withProgress);
    }

    public WebViewContainer getWebViewContainer() {
        return container;
    }

    public void loadUrl(String url) {
        if (container != null) {
            container.loadUrl(url);
        }
    }

    public void loadUrl(String url, Map<String, String> headers) {
        if (container != null && !TextUtils.isEmpty(url)) {
            container.loadUrl(url, headers);
        }
    }

    public void refresh() {
        if (container != null) {
            container.reload();
        }
    }

    public void stopLoading() {
        if (container != null) {
            container.stopLoading();
        }
    }

    public String getCurrentUrl() {
        return container == null ? null : container.getUrl();
    }

    public String getOriginalUrl() {
        return container == null ? null : container.getOriginalUrl();
    }

    public boolean canGoBack() {
        return container != null && container.canGoBack();
    }

    public void goBack() {
        if (container != null) {
            container.goBack();
        }
    }

    public boolean canGoForward() {
        return container != null && container.canGoForward();
    }

    public void goForward() {
        if (container != null) {
            container.goForward();
        }
    }

    /**
     * Opens the address in the phone's browser. Returns whether an app took it.
     */
    public boolean openInBrowser(String url) {
        Context starter = boundContext != null ? boundContext : context;
        if (TextUtils.isEmpty(url) || starter == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(starter instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            starter.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "no browser for " + url, e);
            return false;
        }
    }

    /**
     * The back key goes back in the page history while there is one; returns whether it did.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    /**
     * The screens answer the page's file inputs themselves (their WebEventListener keeps the
     * page's callback); the initializer keeps no request of its own, so a result is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult request " + requestCode + " result " + resultCode);
    }

    public void onResume() {
        if (container != null) {
            container.onResume();
        }
    }

    public void onPause() {
        if (container != null) {
            container.onPause();
        }
    }

    /**
     * Stops what the page is doing and takes the page's listeners off the web view.
     */
    public void onExit() {
        if (container != null) {
            container.stopLoading();
            container.setOnLongClickListener(null);
            container.setWebController(null);
        }
        webViewCallback = null;
    }

    /**
     * Frees the web view; the container can't be used afterwards.
     */
    public void onDestroy() {
        if (container == null) {
            return;
        }
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        container.destroy();
        container = null;
        progressBar = null;
        activity = null;
    }
}
