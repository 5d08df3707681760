/*
 * Base for multi-function JS modules: looks up the WebPresenter behind its context and registers
 * JS functions on it, using the shared no-op presenter when the context is not one.
 */
package com.baidu.hi.webapp.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.jsbridge.module.JsMultiModule;
import com.baidu.hi.webapp.core.webview.presenters.WebPresenter;

public abstract class HiModule extends JsMultiModule {
    private WebPresenter support;

    @NonNull
    protected WebPresenter getWebSupport() {
        // The first call fixes the presenter; a context set or changed later is not looked at
        // again.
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

    protected void registerJsFunction(@NonNull String name, @NonNull ResultCallback callback) {
        getWebSupport().registerJsFunction(name, callback);
    }

    /**
     * Wraps the helper so every result is forwarded to its listener callback.
     */
    protected void registerJsFunction(@NonNull String name, @NonNull final JsCallbackHelper hiMap) {
        registerJsFunction(name, new ResultCallback() {
            @Override
            public void call(Object result) {
                hiMap.callListener(result);
            }
        });
    }
}
