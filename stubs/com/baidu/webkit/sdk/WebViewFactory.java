// Stand-in for com.baidu.webkit.sdk.WebViewFactory, the maker's web view SDK: where the engine
// keeps the context it was started with. Without the engine, that is the running application.
package com.baidu.webkit.sdk;

import android.app.ActivityThread;
import android.content.Context;

public final class WebViewFactory {
    private WebViewFactory() {
    }

    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
