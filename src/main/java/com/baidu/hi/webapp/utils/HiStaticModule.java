/*
 * Same lazy presenter lookup for static JS modules, with getWebSupport kept private and only the
 * ResultCallback form of registration.
 */
package com.baidu.hi.webapp.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.jsbridge.module.JsStaticModule;
import com.baidu.hi.webapp.core.webview.presenters.WebPresenter;

public class HiStaticModule extends JsStaticModule {
    private WebPresenter support;

    @NonNull
    private WebPresenter getWebSupport() {
        // A first call made without a WebPresenter context caches the no-op presenter permanently.
        if (support == null) {
            Context context = getContext();
            if (context instanceof WebPresenter) {
                support = (WebPresenter) context;
            } else {
                support = EmptyWebSupport.getInstance();
            }
        }
        return support;
    }

    protected void registerJsFunction(String name, ResultCallback callback) {
        getWebSupport().registerJsFunction(name, callback);
    }
}
