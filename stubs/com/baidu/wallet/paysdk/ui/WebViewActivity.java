// Stand-in for com.baidu.wallet.paysdk.ui.WebViewActivity, the maker's payment SDK: the screen that shows a wallet page (the "jump_url" extra) in a plain android web view.
package com.baidu.wallet.paysdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        setContentView(view);
        String url = getIntent().getStringExtra("jump_url");
        if (url != null) {
            view.loadUrl(url);
        }
    }
}
