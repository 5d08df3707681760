// Stand-in for com.baidu.webkit.sdk.CookieManager, the maker's web view SDK: the web view's cookie
// store. It hands on to android.webkit.CookieManager.
package com.baidu.webkit.sdk;

public class CookieManager {
    private static CookieManager instance;

    private final android.webkit.CookieManager cookies;

    private CookieManager(android.webkit.CookieManager cookies) {
        this.cookies = cookies;
    }

    public static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager(android.webkit.CookieManager.getInstance());
        }
        return instance;
    }

    public void setAcceptCookie(boolean accept) {
        cookies.setAcceptCookie(accept);
    }

    public boolean acceptCookie() {
        return cookies.acceptCookie();
    }

    public void setCookie(String url, String value) {
        cookies.setCookie(url, value);
    }

    public String getCookie(String url) {
        return cookies.getCookie(url);
    }

    @SuppressWarnings("deprecation")
    public void removeAllCookie() {
        cookies.removeAllCookie();
    }

    @SuppressWarnings("deprecation")
    public void removeSessionCookie() {
        cookies.removeSessionCookie();
    }

    public boolean hasCookies() {
        return cookies.hasCookies();
    }

    public void flush() {
        cookies.flush();
    }
}
