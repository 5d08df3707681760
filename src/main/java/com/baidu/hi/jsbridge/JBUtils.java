package com.baidu.hi.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.baidu.hi.jsbridge.common.IWebView;
import com.baidu.hi.jsbridge.module.JBArray;
import com.baidu.hi.jsbridge.module.JBMap;

import java.util.Collection;
import java.util.Map;

/**
 * Calls functions of the page from Java.
 */
public final class JBUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private JBUtils() {
    }

    /**
     * Calls the page function that the expression names (e.g. "BdHiJs.appnative.page.onPause")
     * with the arguments, if the page defines it; nothing happens otherwise.
     */
    public static void callJsMethod(@NonNull String methodName, @NonNull WebView webView,
                                    @Nullable Object... args) {
        if (TextUtils.isEmpty(methodName) || webView == null) {
            return;
        }
        loadOnMain(webView, buildCall(methodName, args));
    }

    public static void callJsMethod(@NonNull String methodName, @NonNull IWebView webView,
                                    @Nullable Object... args) {
        if (TextUtils.isEmpty(methodName) || webView == null) {
            return;
        }
        loadOnMain(webView, buildCall(methodName, args));
    }

    static void callJsMethod(String methodName, Object webView, Object... args) {
        if (webView instanceof IWebView) {
            callJsMethod(methodName, (IWebView) webView, args);
        } else if (webView instanceof WebView) {
            callJsMethod(methodName, (WebView) webView, args);
        }
    }

    /**
     * "javascript:" code that calls the function only when the expression names a function.
     */
    static String buildCall(String methodName, Object... args) {
        StringBuilder builder = new StringBuilder("javascript:try{var callback=");
        builder.append(methodName).append(";if(callback && typeof callback === 'function'){callback(");
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    builder.append(',');
                }
                builder.append(toJsObject(args[i]));
            }
        }
        builder.append(")}}catch(e){}");
        return builder.toString();
    }

    /**
     * A Java value as JS source: numbers and booleans as they are, JBMap/JBArray and maps and
     * collections (e.g. fastjson objects) as object and array literals, anything else as a
     * string literal. In strings, quotes and line breaks are escaped and backslashes are kept as
     * they are, so a caller that needs a literal backslash doubles it itself.
     */
    public static String toJsObject(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof JBMap) {
            return ((JBMap) value).toJson();
        }
        if (value instanceof JBArray) {
            return ((JBArray) value).toJson();
        }
        if (value instanceof Map || value instanceof Collection) {
            return com.alibaba.fastjson.JSON.toJSONString(value);
        }
        String text = value.toString()
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        return "'" + text + "'";
    }

    static void loadOnMain(final Object webView, final String url) {
        Runnable load = new Runnable() {
            @Override
            public void run() {
                if (webView instanceof IWebView) {
                    ((IWebView) webView).loadUrl(url);
                } else if (webView instanceof WebView) {
                    ((WebView) webView).loadUrl(url);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            load.run();
        } else {
            MAIN.post(load);
        }
    }
}
