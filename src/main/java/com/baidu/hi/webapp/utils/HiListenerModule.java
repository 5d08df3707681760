/*
 * Base for JS listener modules that finds the WebPresenter behind its context and registers JS
 * functions on it, falling back to the shared no-op presenter when the context is not one.
 */
package com.baidu.hi.webapp.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.jsbridge.module.JsListenerModule;
import com.baidu.hi.webapp.core.webview.presenters.WebPresenter;

public abstract class HiListenerModule extends JsListenerModule {
    private WebPresenter support;

    @NonNull
    protected WebPresenter getWebSupport() {
        // Resolved once and cached: if getContext() is still null or not a WebPresenter on the
        // first call, the no-op presenter stays for this module's lifetime.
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
     * Adapts a JsCallbackHelper so each result reaches its listener callback.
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
