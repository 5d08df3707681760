/*
 * A FrameLayout that hosts one HiWebView filling the layout, plus an optional progress bar layered
 * on top. It proxies navigation and lifecycle calls to the web view and passes a WebEventListener
 * through. It also installs its own long-press and text-selection handling, showing a popup with
 * copy, search and share for selected text. The constructor creates the view, applies its default
 * settings and runs init, so the clients exist before any setWebController call. The selection
 * callbacks and the popup menu share the selectedText and selectionMenu fields.
 */
package com.baidu.hi.webapp.core.webview;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.baidu.browser.sailor.BdSailorWebChromeClientExt;
import com.baidu.browser.sailor.BdSailorWebView;
import com.baidu.browser.sailor.ISailorDownloadListener;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.logic.ShareLogic;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.widget.ItemMenuPopup;

import java.util.Map;

/**
 * 使用bdsailor的webview容器
 */
public class WebViewContainer extends FrameLayout{
    /**
     * Assigned once in the constructor and never replaced.
     */
    final HiWebView webView;
    private ProgressBar mProgressBar;
    /**
     * When false, setProgress leaves the bar untouched.
     */
    private boolean showProgressBar = true;

    /**
     * Read when a long press fires, so the listener in effect at press time is the one called.
     */
    OnLongClickListener longClickListener;
    /**
     * Created lazily on the first selection and then reused for every later selection.
     */
    ItemMenuPopup selectionMenu;
    /**
     * Written by each selection callback before the menu shows, and read when a menu item is
     * clicked.
     */
    String selectedText;

    public WebViewContainer(Context context) {
        super(context);

        webView = new HiWebView(context);

        // Settings are applied before init attaches the clients.
        webView.setDefaultSettings();
        webView.init();
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public HiWebView getWebView() {
        return webView;
    }

    public final boolean  canGoBack() {
        return webView != null ? webView.canGoBack() : false;
    }

    public final boolean canGoForward() {
        return webView != null ? webView.canGoForward() : false;
    }

    public final void clearCache(boolean includeDiskFiles) {
        if(webView != null) {
            webView.clearCache(includeDiskFiles);
        }
    }

    public final void destroy(){
        if (webView != null) {
            webView.destroy();
        }
    }

    public final String getUrl(){
        // Returns an empty string only when there is no view. The web view's own getUrl result may
        // still be null.
        return webView != null ? webView.getUrl() : "";
    }

    public final String getOriginalUrl() {
        return webView != null ? webView.getOriginalUrl() : "";
    }

    public final void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    public final void goForward() {
        if (webView != null) {
            webView.goForward();
        }
    }

    public final void loadUrl(String url) {
        // Null or empty URLs are ignored here. The header-taking overload below does not make this
        // check.
        if (!TextUtils.isEmpty(url) && webView != null) {
            webView.loadUrl(url);
        }
    }

    public final void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (webView != null) {
            webView.loadUrl(url, additionalHttpHeaders);
        }
    }

    public final void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public final void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public final void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    public void setDownloadListener(ISailorDownloadListener downloadListener){
        if (webView != null)
        {
            webView.setDownloadListener(downloadListener);
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener longClickListener) {
        // Overrides View.setOnLongClickListener. The listener is not registered on the container;
        // it is kept for the engine's long-press callback. Each call installs a new extension
        // client on the web view, replacing any earlier one.
        this.longClickListener = longClickListener;

        webView.setWebChromeClientExt(new BdSailorWebChromeClientExt(){

            @Override
            public void performLongClickExt(BdSailorWebView view, int longClickType, String longClickUrl, String longClickLink, int longClickX, int longClickY) {
                if(WebViewContainer.this.longClickListener != null) {
                    // The listener receives the web view, not this container, as the clicked view.
                    WebViewContainer.this.longClickListener.onLongClick(view);
                }
            }

            @Override
            public void hideSelectionActionDialogExt(BdSailorWebView view) {
                super.hideSelectionActionDialogExt(view);

                // When the engine hides its selection dialog, the custom popup is closed too, so
                // the two stay in step.
                if(selectionMenu != null && selectionMenu.isShowing()) {
                    selectionMenu.dismiss();
                }
            }

            @Override
            public void showSelectionActionDialogExt(BdSailorWebView view, int startX, int startY, int endX,
                    int endY, String selectionText) {
                // 以下页面不弹出选中文字菜单
                final String url = webView.getUrl();
                // For a null URL, or a URL containing either fragment, no dialog or popup is shown
                // and selectedText is not updated.
                if(url != null && !url.contains("chat.example/mobile/pages/mobile.html")
                        && !url.contains("https://account.example/cas/static/account/mobile/")) {
                    super.showSelectionActionDialogExt(view, startX, startY, endX, endY, selectionText);
                    // The text is stored before the popup opens, so a click acts on this selection
                    // rather than an earlier one.
                    selectedText = selectionText;
                    showSelectionMenu(startX, startY, endX, endY);
                }
            }
        });
    }


    void showSelectionMenu(int startX, int startY, int endX, int endY) {
        if(selectionMenu == null) {
            // Menu positions 0, 1 and 2 are copy, search and share, matching the switch cases
            // below.
            selectionMenu = new ItemMenuPopup(getContext(),
                    new String[] {
                        HiApplication.context.getString(R.string.long_click_items_copy),
                        HiApplication.context.getString(R.string.button_search),
                        HiApplication.context.getString(R.string.share_btn)
            });

            selectionMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // When the stored text is empty, a click does nothing and the popup stays
                    // open.
                    if(!TextUtils.isEmpty(selectedText)) {
                        switch (position) {
                            case 0: {
                                StringUtil.copyToClipboard(getContext(), selectedText);
                                CommonUtils.showToast(R.string.qr_diaplay_copy_success);
                                break;
                            }
                            case 1: {
                                // Uri.encode percent-encodes the query, so "a b" becomes "a%20b".
                                // The search page then loads in this same web view through
                                // loadUrl.
                                String url = "https://m.baidu.com/s?wd=" + Uri.encode(selectedText);
                                loadUrl(url);
                                break;
                            }
                            case 2: {
                                if (null != getContext()) {
                                    ShareLogic.getInstance().sendText(getContext(), selectedText);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // After any click with non-empty text, the menu closes and focus leaves
                        // the web view.
                        selectionMenu.dismiss();
                        webView.clearFocus();
                    }
                }
            });
        }

        // The popup is anchored to this container at the selection's start point.
        selectionMenu.showAt(this, startX, startY);
    }

    public void addProgressBar(ProgressBar progressBar, FrameLayout.LayoutParams params) {
        // Only a bar with no parent is adopted, so passing the same bar twice, or a bar already in
        // another layout, is ignored.
        if(progressBar != null && progressBar.getParent() == null) {
            mProgressBar = progressBar;
            addView(mProgressBar, params);
        }
    }

    public void setIsShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    /**
     * Trace: at 30 with the bar invisible, it becomes visible at 30. At 0 while visible, it hides.
     * At 100, it hides and resets to 0, and then the final call sets the hidden bar back to 100.
     */
    public void setProgress(int progress) {
        if(mProgressBar != null && showProgressBar) {
            int mReceiveProgress = progress;
            int visibility = mProgressBar.getVisibility();
            if (progress == 100) {
                mProgressBar.setVisibility(INVISIBLE);
                mProgressBar.setProgress(0);
            } else if (progress != 0 && visibility == INVISIBLE) {
                mProgressBar.setVisibility(VISIBLE);
            } else if (progress == 0 && visibility == VISIBLE) {
                mProgressBar.setVisibility(INVISIBLE);
            }
            mProgressBar.setProgress(mReceiveProgress);
        }
    }

    public final void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    public void setWebController(WebEventListener webEventListener) {
        // Forwards to HiWebView.setWebController, which reaches both clients created during
        // construction.
        if (webView != null) {
            webView.setWebController(webEventListener);
        }
    }

    public void setProductInfoOfUserAgent() {
        if (webView != null) {
            webView.setProductInfoOfUserAgent();
        }
    }
}
