/*
 * Puts an android.webkit.WebView that fills this frame behind the engine's web-view API. Page
 * calls are forwarded to it, and its events come back through two bridges set once in the
 * constructor. The bridges read the client fields at each event, so a client may be swapped at any
 * time, and a null client is replaced by a fresh default. Long presses go to the chrome extension,
 * and each finished page posts a top-controls update. The m-prefixed full-screen fields are shared
 * by showCustomView, the chrome bridge and CustomViewHider.
 */
package com.baidu.browser.sailor;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.baidu.webkit.sdk.ConsoleMessage;
import com.baidu.webkit.sdk.GeolocationPermissions;
import com.baidu.webkit.sdk.HttpAuthHandler;
import com.baidu.webkit.sdk.JsPromptResult;
import com.baidu.webkit.sdk.JsResult;
import com.baidu.webkit.sdk.SslErrorHandler;
import com.baidu.webkit.sdk.ValueCallback;
import com.baidu.webkit.sdk.WebChromeClient;

import java.util.Map;

/**
 * The engine's web view: a frame holding an android.webkit.WebView that shows the page. The
 * engine's clients (BdSailorWebViewClient, BdSailorWebChromeClient, BdSailorWebChromeClientExt)
 * hear the page's events with this view as the source.
 */
public class BdSailorWebView extends FrameLayout {

    public static final String LOG_TAG = "BdSailorWebView";

    /**
     * Created with this view's context and added as the frame's only child. Every page call is
     * forwarded to it.
     */
    private final WebView webView;

    /**
     * Never null, because setWebViewClient replaces null with a default. The bridges can therefore
     * call it without a check.
     */
    private BdSailorWebViewClient webViewClient = new BdSailorWebViewClient();

    /**
     * Never null for the same reason, through setWebChromeClient.
     */
    private BdSailorWebChromeClient webChromeClient = new BdSailorWebChromeClient();

    /**
     * May be null; performLongClickOnPage then returns false, so android.webkit does its own
     * long-press handling.
     */
    private BdSailorWebChromeClientExt webChromeClientExt;

    /**
     * May be null. It is passed as it stands to TopControlsUpdater after each finished page.
     */
    private BdSailorWebViewClientExt webViewClientExt;

    /**
     * Null until the first getSettings call.
     */
    private BdSailorWebSettings settings;

    public BdSailorWebView(Context context) {
        // Chains to the three-argument constructor with no attributes and default style 0.
        this(context, null);
    }

    public BdSailorWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BdSailorWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The page view gets this view's context. showCustomView later needs that context to be an
        // Activity.
        webView = new WebView(context);
        // The bridges are installed once and stay for the view's life; setting a client changes
        // only the field they read.
        webView.setWebViewClient(new ClientBridge());
        webView.setWebChromeClient(new ChromeBridge());
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so android.webkit shows no selection or
                // menu of its own. False, when no extension is set, leaves the press to it.
                return performLongClickOnPage();
            }
        });
        // MATCH_PARENT in both directions, so the page always covers the whole frame.
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The android web view that shows the page.
     */
    public WebView getCurrentWebView() {
        return webView;
    }

    public BdSailorWebSettings getSettings() {
        // Created lazily, so a view whose settings are never asked for builds no wrapper.
        if (settings == null) {
            settings = new BdSailorWebSettings(webView.getSettings());
        }
        return settings;
    }

    public void setWebViewClient(BdSailorWebViewClient client) {
        // Null restores the default client. With it, links load in this view and auth requests and
        // SSL errors are cancelled.
        webViewClient = client == null ? new BdSailorWebViewClient() : client;
    }

    public void setWebChromeClient(BdSailorWebChromeClient client) {
        // Null restores the default chrome client, whose false answers leave each event to
        // android.webkit.
        webChromeClient = client == null ? new BdSailorWebChromeClient() : client;
    }

    public void setWebChromeClientExt(BdSailorWebChromeClientExt clientExt) {
        webChromeClientExt = clientExt;
    }

    /** The engine's extra page events; after each page the top controls are reset for it (TopControlsUpdater). */
    public void setWebViewClientExt(BdSailorWebViewClientExt clientExt) {
        webViewClientExt = clientExt;
    }

    public void setDownloadListener(final ISailorDownloadListener listener) {
        if (listener == null) {
            // A null listener clears android.webkit's listener, so a download the page starts
            // reaches no one here.
            webView.setDownloadListener(null);
            return;
        }
        // The adapter forwards onDownloadStart only.
        webView.setDownloadListener(new android.webkit.DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                listener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
    }

    /**
     * A long press hands the element under it to the chrome extension; returns whether one heard
     * it.
     */
    boolean performLongClickOnPage() {
        if (webChromeClientExt == null) {
            return false;
        }
        // Reflects the element under the last touch, so it must be read during the long press
        // itself.
        WebView.HitTestResult result = webView.getHitTestResult();
        String extra = result == null ? null : result.getExtra();
        // For example, a press on a link gives the anchor type and its URL as extra, so the call
        // is (this, type, url, url, 0, 0). With no result, type is 0 and both url and link are
        // null.
        webChromeClientExt.performLongClickExt(this, result == null ? 0 : result.getType(), extra, extra, 0, 0);
        // true even when the extension did nothing, so android.webkit's default long press never
        // runs while an extension is set.
        return true;
    }

    public WebView.HitTestResult getHitTestResult() {
        return webView.getHitTestResult();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // The extra headers go with this one request only, not with later loads.
        webView.loadUrl(url, additionalHttpHeaders);
    }

    public void evaluateJavascript(String script, final ValueCallback<String> resultCallback) {
        // With a null callback, android.webkit gets null and the script's result is dropped.
        // Otherwise the adapter passes on the result, which android.webkit encodes as a JSON value
        // string.
        webView.evaluateJavascript(script, resultCallback == null ? null : new android.webkit.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                resultCallback.onReceiveValue(value);
            }
        });
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getOriginalUrl() {
        return webView.getOriginalUrl();
    }

    public String getTitle() {
        return webView.getTitle();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public boolean canGoForward() {
        return webView.canGoForward();
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    public void reload() {
        webView.reload();
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public void clearCache(boolean includeDiskFiles) {
        // android.webkit's cache is shared by the application, so clearing it affects every web
        // view, not only this one.
        webView.clearCache(includeDiskFiles);
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    public void destroy() {
        // Removed from the frame first, because android.webkit expects a web view to be out of the
        // view hierarchy before destroy.
        removeView(webView);
        webView.destroy();
    }

    /**
     * The page events of the android web view, handed to the engine's web view client.
     */
    private final class ClientBridge extends android.webkit.WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Passes this wrapper, not android's view, as the source, so clients only ever see
            // BdSailorWebView.
            webViewClient.onPageStarted(BdSailorWebView.this, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            webViewClient.onPageFinished(BdSailorWebView.this, url);
            // Runs after the client's onPageFinished, posted to this view's queue. It takes the
            // extension as it is when the page finishes.
            post(new TopControlsUpdater(webViewClientExt, BdSailorWebView.this));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webViewClient.onReceivedError(BdSailorWebView.this, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, android.webkit.HttpAuthHandler handler,
                                              String host, String realm) {
            // The android handler is wrapped in the sdk type; the default client cancels it, so no
            // credentials are sent.
            webViewClient.onReceivedHttpAuthRequest(BdSailorWebView.this, new HttpAuthHandler(handler), host, realm);
        }

        @Override
        public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler,
                                       android.net.http.SslError error) {
            // The default client cancels the handler, which stops the load that hit the error.
            webViewClient.onReceivedSslError(BdSailorWebView.this, new SslErrorHandler(handler), error);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // True keeps the key from android.webkit, so the page never sees it.
            return webViewClient.shouldOverrideKeyEvent(BdSailorWebView.this, event);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads reach the same client method with a URL string; true stops
            // android.webkit from loading it in this view.
            return webViewClient.shouldOverrideUrlLoading(BdSailorWebView.this, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only the URL is passed; the request's method, headers and main-frame flag are
            // dropped.
            return webViewClient.shouldOverrideUrlLoading(BdSailorWebView.this, request.getUrl().toString());
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Null lets android.webkit fetch the resource itself.
            return webViewClient.shouldInterceptRequest(BdSailorWebView.this, url);
        }
    }

    /**
     * The chrome events of the android web view, handed to the engine's chrome client.
     */
    private final class ChromeBridge extends android.webkit.WebChromeClient {

        @Override
        public View getVideoLoadingProgressView() {
            return webChromeClient.getVideoLoadingProgressView(BdSailorWebView.this);
        }

        @Override
        public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
            // Wrapped in the sdk ConsoleMessage; false lets android.webkit log it as usual.
            return webChromeClient.onConsoleMessage(BdSailorWebView.this, new ConsoleMessage(consoleMessage));
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Returns the client's answer unchanged; with true, android.webkit waits for resultMsg
            // to be sent.
            return webChromeClient.onCreateWindow(BdSailorWebView.this, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
            // Each result is wrapped in an sdk JsResult, so a client's confirm or cancel reaches
            // android.webkit's result.
            return webChromeClient.onJsAlert(BdSailorWebView.this, url, message, new JsResult(result));
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, android.webkit.JsResult result) {
            return webChromeClient.onJsBeforeUnload(BdSailorWebView.this, url, message, new JsResult(result));
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
            return webChromeClient.onJsConfirm(BdSailorWebView.this, url, message, new JsResult(result));
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  android.webkit.JsPromptResult result) {
            // The prompt result is wrapped likewise; defaultValue is the text the page proposes.
            return webChromeClient.onJsPrompt(BdSailorWebView.this, url, message, defaultValue,
                    new JsPromptResult(result));
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       final android.webkit.GeolocationPermissions.Callback callback) {
            // Adapts the sdk callback to android's, passing origin, allow and retain unchanged.
            webChromeClient.onGeolocationPermissionsShowPrompt(BdSailorWebView.this, origin,
                    new GeolocationPermissions.Callback() {
                        @Override
                        public void invoke(String o, boolean allow, boolean retain) {
                            callback.invoke(o, allow, retain);
                        }
                    });
        }

        /** A client that doesn't handle it leaves the engine's own full screen (CustomViewHider). */
        @Override
        public void onHideCustomView() {
            // Checking mCustomView means nothing is posted when no full-screen view of this class
            // is showing, for instance when the client showed it itself.
            if (!webChromeClient.onHideCustomView(BdSailorWebView.this) && mCustomView != null) {
                post(new CustomViewHider(BdSailorWebView.this));
            }
        }

        /** A client that doesn't handle it gets the engine's own full screen. */
        @Override
        public void onShowCustomView(View view, final CustomViewCallback callback) {
            // Wrapped once, so the same wrapper goes to the client or to showCustomView and is the
            // one kept in mCustomViewCallback.
            WebChromeClient.CustomViewCallback wrapped = wrap(callback);
            if (!webChromeClient.onShowCustomView(BdSailorWebView.this, view, wrapped)) {
                showCustomView(view, wrapped);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100 as the page loads.
            webChromeClient.onProgressChanged(BdSailorWebView.this, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            webChromeClient.onReceivedTitle(BdSailorWebView.this, title);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, final android.webkit.ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // A client returning true must later pass the result to this adapter, which hands it
            // to android's callback. The parameters are converted with FileChooserParams.from.
            return webChromeClient.onShowFileChooser(BdSailorWebView.this, new ValueCallback<Uri[]>() {
                @Override
                public void onReceiveValue(Uri[] value) {
                    filePathCallback.onReceiveValue(value);
                }
            }, WebChromeClient.FileChooserParams.from(fileChooserParams));
        }

        private WebChromeClient.CustomViewCallback wrap(final CustomViewCallback callback) {
            return new WebChromeClient.CustomViewCallback() {
                @Override
                public void onCustomViewHidden() {
                    // Tells android.webkit that the page's full-screen view has gone.
                    callback.onCustomViewHidden();
                }
            };
        }
    }

    /** Full-screen state while a page shows its own full-screen view; CustomViewHider clears it. */
    FrameLayout mFullscreenContainer;
    /**
     * Non-null exactly while a full-screen view of this class is showing; showCustomView refuses a
     * second request on that basis.
     */
    View mCustomView;
    /**
     * The page's callback, kept so that leaving full screen can tell the page.
     */
    WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * The activity's requested orientation from just before full screen.
     */
    int mOriginalOrientation;

    /**
     * Shows a page's full-screen view over the activity's window: in mFullscreenContainer on the
     * decor view, the web view hidden, full screen on; CustomViewHider undoes it. A second request
     * while one shows is refused; without an activity nothing is shown.
     */
    void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Without an Activity (for example, an application context), or while another view shows,
        // the page is told at once that the view is hidden. It then does not wait for a full
        // screen that never comes.
        if (!(getContext() instanceof android.app.Activity) || mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        android.app.Activity activity = (android.app.Activity) getContext();
        // Saved before anything changes, so it holds the pre-full-screen value.
        mOriginalOrientation = activity.getRequestedOrientation();
        mFullscreenContainer = new FrameLayout(activity);
        // Black shows around a view that does not fill the screen, such as a letterboxed video.
        mFullscreenContainer.setBackgroundColor(android.graphics.Color.BLACK);
        mFullscreenContainer.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((FrameLayout) activity.getWindow().getDecorView()).addView(mFullscreenContainer,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Set only after the views are attached, marking full screen as active for the checks at
        // the top and in onHideCustomView.
        mCustomView = view;
        mCustomViewCallback = callback;
        // INVISIBLE rather than GONE keeps the page view's size, so the page does not lay itself
        // out again behind the full-screen view.
        webView.setVisibility(View.INVISIBLE);
        setFullscreen(activity, true);
    }

    /** Enters or leaves full screen in the activity's window. */
    public void setFullscreen(android.app.Activity activity, boolean fullscreen) {
        android.view.Window window = activity.getWindow();
        // Without a window, the flags are left unchanged.
        if (window == null) {
            return;
        }
        if (fullscreen) {
            // FLAG_FULLSCREEN hides the status bar while the full-screen view shows.
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** android.webkit has no top controls (the engine's own bar over the page): nothing to move. */
    public void updateTopControlsState(boolean enableHiding, boolean enableShowing, boolean animate) {
    }
}
