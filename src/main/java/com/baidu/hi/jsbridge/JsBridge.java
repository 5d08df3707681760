package com.baidu.hi.jsbridge;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.baidu.hi.jsbridge.common.IPromptResult;
import com.baidu.hi.jsbridge.common.IWebView;
import com.baidu.hi.jsbridge.module.JsModule;

/**
 * The bridge between one web page and a set of JsModules. injectJs defines the protocol object
 * (JsBridgeConfig) with one function for each @JSBridgeMethod of each module on the page; the page's
 * calls arrive through prompt() and are handed to callJsPrompt, which runs the module method and
 * answers the prompt.
 */
public abstract class JsBridge {

    /**
     * Defines the bridge object on the page that the web view shows, then calls the page's ready
     * function and the script given to executeJSAfterBridgeReady.
     */
    public abstract void injectJs(@NonNull IWebView webView);

    /**
     * Handles a prompt() message of the bridge. Returns false (and leaves the result alone) when
     * the message is not a call of this bridge.
     */
    public abstract boolean callJsPrompt(@NonNull String message, @NonNull IPromptResult result);

    /**
     * Script that runs once the bridge object is ready on the page; null for none.
     */
    public abstract void executeJSAfterBridgeReady(@Nullable String script);

    /**
     * Removes the bridge object from the page.
     */
    public abstract void clean();

    /**
     * Drops the modules; the bridge answers no more calls.
     */
    public abstract void release();

    public static JsBridge loadModule(JsModule... modules) {
        return new JsBridgeImpl(modules);
    }
}
