/*
 * Runnable that takes a BdSailorWebView out of full-screen custom-view mode. When the view's
 * context is an Activity, it shows the current web view, turns full screen off, removes the
 * full-screen container from the window's decor view, clears the custom view, calls the stored
 * hide callback and restores the saved orientation. These fields live on the web view and are read
 * and cleared here directly. Any exception is logged and swallowed.
 */
package com.baidu.browser.sailor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.baidu.browser.core.util.BdLog;

class CustomViewHider implements Runnable {

    final BdSailorWebView webView;

    CustomViewHider(BdSailorWebView sw) {
        webView = sw;
    }

    @Override
    public void run() {
        try {
            Context wrapper = webView.getContext();
            Activity contentView = null;
            if (wrapper instanceof Activity) {
                contentView = (Activity) wrapper;
            }

            // Without an Activity nothing is undone, because full screen, the window and the
            // orientation are all reached through it.
            if (contentView != null) {
                // 显示webView
                if (webView.getCurrentWebView() != null) {
                    webView.getCurrentWebView().setVisibility(View.VISIBLE);
                }
                // 退出全屏模式
                webView.setFullscreen(contentView, false);
                Window window = contentView.getWindow();
                if (null != window) {
                    // The cast assumes the decor view is a FrameLayout; a ClassCastException would
                    // land in the catch below.
                    FrameLayout rootView = (FrameLayout) window.getDecorView();
                    if (null != rootView) {
                        // 移除全屏view
                        if (null != webView.mFullscreenContainer) {
                            rootView.removeView(webView.mFullscreenContainer);
                            // Nulling the container means a second run skips the removal.
                            webView.mFullscreenContainer = null;
                        }
                        webView.mCustomView = null;
                        if (null != webView.mCustomViewCallback) {
                            // The callback runs after mCustomView is cleared.
                            webView.mCustomViewCallback.onCustomViewHidden();
                        }
                        contentView.setRequestedOrientation(webView.mOriginalOrientation);
                    }
                }
            }
        } catch (Exception e) {
            BdLog.e(BdSailorWebView.LOG_TAG, "Exception happened when hide custom view");
            e.printStackTrace();
        }
    }
}
