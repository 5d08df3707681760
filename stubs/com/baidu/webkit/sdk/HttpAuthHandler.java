// Stand-in for com.baidu.webkit.sdk.HttpAuthHandler, the maker's web view SDK: answers a server's
// HTTP authentication request; hands on to android.webkit.HttpAuthHandler when built over one.
package com.baidu.webkit.sdk;

public class HttpAuthHandler {
    private final android.webkit.HttpAuthHandler handler;

    public HttpAuthHandler(android.webkit.HttpAuthHandler handler) {
        this.handler = handler;
    }

    public boolean useHttpAuthUsernamePassword() {
        return handler != null && handler.useHttpAuthUsernamePassword();
    }

    public void cancel() {
        if (handler != null) {
            handler.cancel();
        }
    }

    public void proceed(String username, String password) {
        if (handler != null) {
            handler.proceed(username, password);
        }
    }
}
