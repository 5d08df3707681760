// Stand-in for com.baidu.mail.browse.MessageWebView, the maker's mail library: the web view that
// shows a message body; an android.webkit.WebView.
package com.baidu.mail.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MessageWebView extends WebView {
    public MessageWebView(Context context) {
        super(context);
    }

    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Called when the screen that shows it goes away: stops loading and frees the view. */
    public void onViewDestroy() {
        stopLoading();
        destroy();
    }
}
