// Stand-in for com.baidu.webkit.sdk.SslErrorHandler, the maker's web view SDK: goes on with or
// cancels a load that hit a certificate error; hands on to android.webkit.SslErrorHandler.
package com.baidu.webkit.sdk;

public class SslErrorHandler {
    private final android.webkit.SslErrorHandler handler;

    public SslErrorHandler(android.webkit.SslErrorHandler handler) {
        this.handler = handler;
    }

    public void proceed() {
        if (handler != null) {
            handler.proceed();
        }
    }

    public void cancel() {
        if (handler != null) {
            handler.cancel();
        }
    }
}
