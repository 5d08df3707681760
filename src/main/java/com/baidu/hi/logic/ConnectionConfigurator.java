/*
 * Writes login and device cookies into two stores, the Android system CookieManager and the
 * com.baidu.webkit.sdk engine CookieManager, clears them, and adds device headers to
 * HttpURLConnection and OkHttp requests. setCookieWeb and setHiSignCookie write the system store
 * and sync it, then fill the engine store. The engine fill is done mostly by copyCookies, which
 * reads whatever the system store holds for a URL at that moment and re-sets each pair in the
 * engine store, so the system writes must come first. One-time cleanups are gated by per-user
 * preference flags that are switched off after they run. The class keeps no state besides its
 * singleton, and every method works on the process-wide cookie managers.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.browser.sailor.BdSailor;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.http.HiSignUtil;
import com.baidu.hi.sapi2.api.HiSapiManager;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.QueryParser;
import com.baidu.hi.webapp.core.webview.WebViewInitializer;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

public class ConnectionConfigurator {

    private static final String TAG = "CookieLogic";

    /**
     * 域名信息
     */
    private static final String URL_TOP_DOMAIN = "vendor.example";
    private static final String URL_IM_DOMAIN = "im.vendor.example";
    /**
     * The leading-dot forms are used as the domain attribute of cookies so they cover the host and
     * its subdomains; the bare forms URL_TOP_DOMAIN and URL_IM_DOMAIN are used only by
     * clearAllCookies.
     */
    private static final String URL_DOT_DEFAULT_DOMAIN = ".im.vendor.example";
    private static final String URL_DOT_TOP_DOMAIN = ".vendor.example";
    /**
     * Each cookie is set against both the http and the https URL of a host, so both schemes carry
     * the same values.
     */
    private static final String URL_IM = "http://im.vendor.example";
    private static final String URL_IM_S = "https://im.vendor.example";
    private static final String URL_WWW = "http://www.vendor.example";
    private static final String URL_WWW_S = "https://www.vendor.example";
    private static final String URL_SECURITY = "https://passport.vendor.example";
    private static final String URL_CORP = "corpass.im.vendor.example";
    /**
     * Every cookie string is built as NAME=value + DOMAIN_PATH + domain + HTTP_ONLY, e.g.
     * BDUSS=abc with the im domain gives "BDUSS=abc; path=/; domain=.im.vendor.example; HttpOnly".
     */
    private static final String DOMAIN_PATH = "; path=/; domain=";
    private static final String HTTP_ONLY = "; HttpOnly";
    /**
     * volatile is needed by the double-checked locking in getInstance so that another thread never
     * sees a reference to a half-built instance.
     */
    private volatile static ConnectionConfigurator instance = null;

    private ConnectionConfigurator() {
    }

    public static ConnectionConfigurator getInstance() {
        if (instance == null) {
            synchronized (ConnectionConfigurator.class) {
                // The second null check inside the lock stops two threads that both passed the
                // outer check from each creating an instance.
                if (instance == null) {
                    instance = new ConnectionConfigurator();
                }
            }
        }
        return instance;
    }

    /**
     * 清除Cookie
     */
    private boolean cleanCookieWeb(Context context, boolean sync) {
        // Clears the system store, optionally syncs it, then clears the engine store; the result
        // is only the engine clear's result, so a true return needs the engine side to succeed
        // too.
        LogUtil.d(TAG, "cleanCookieWeb: " + sync);

        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();

        //清除webkit缓存
        cookieManager.removeAllCookie();
        if (sync) {
            cookieSyncManager.sync();
        }

        return cleanCookieSailorWeb(context, sync);
    }

    private boolean cleanCookieSailorWeb(Context context, boolean sync) {
        LogUtil.d(TAG, "cleanCookieSailorWeb: " + sync);

        // The engine cookie classes below are used only after WebViewInitializer has run whenever
        // BdSailor reports it is not initialized.
        if (!BdSailor.getInstance().isInit()) {
            WebViewInitializer.initialize(context);
        }

        // result stays false on every failure path: a null cookie manager, a null sync manager
        // when sync is asked for, or any exception, which is logged and not rethrown.
        boolean result = false;
        try {
            com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager =
                    com.baidu.webkit.sdk.CookieSyncManager.createInstance(context);
            com.baidu.webkit.sdk.CookieManager cookieManager =
                    com.baidu.webkit.sdk.CookieManager.getInstance();
            if (cookieManager == null) {
                LogUtil.d(TAG, "cookieManager null ");
            } else {
                cookieManager.removeAllCookie();
                if (sync) {
                    if (cookieSyncManager == null) {
                        LogUtil.d(TAG, "cookieSyncManager null ");
                        // Returns false here although the engine cookies were already removed;
                        // they just were not synced.
                        return result;
                    }
                    cookieSyncManager.sync();
                }
                result = true;
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "Exception", e);
        }
        return result;
    }

    /**
     * 保证只调用一次清除方法
     */
    void cleanCookieOnlyOnce(Context context) {
        // The flag is read before the block below may set it, so a set made there takes effect
        // only on the next call. Trace: the key is absent (defaults true) and the flag is false,
        // so no clean runs now; the flag becomes true and the key false, and the next call cleans.
        boolean sCleanCookie = PreferenceUtil.shouldCleanCookie();
        LogUtil.d(TAG, "cleanCookieOnlyOnceWebi sCleanCookie:" + sCleanCookie);

        // Runs once per user: the key defaults to true when absent and is set false right after,
        // and the older clearDirtyCookie_6_3_1_0 key is removed.
        if (PreferenceUtil.getUserBoolean("clearDirtyCookie_6_5_0_0", true)) {
            PreferenceUtil.removeUserKey("clearDirtyCookie_6_3_1_0");
            PreferenceUtil.setShouldCleanCookie(true);
            PreferenceUtil.putUserBoolean("clearDirtyCookie_6_5_0_0", false);
        }

        // The flag is stored as the negation of the clean result, so a failed clean leaves it true
        // and the next call tries again.
        if (sCleanCookie) {
            // 清除成功后关闭开关标记
            PreferenceUtil.setShouldCleanCookie(!cleanCookieWeb(context, true));
        }
    }

    /**
     * 清除引擎的全部缓存 包括Cookie
     */
    private void cleanCookieCache4Sailor(Context context) {
        LogUtil.d(TAG, "cleanCookieCache4Sailor:" + PreferenceUtil.shouldCleanCookie());
        // Runs once per user under its own key; the key is set false even when
        // cleanCookieSailorWeb fails, so there is no retry here.
        if (PreferenceUtil.getUserBoolean("clearDirtyCookie_6_6_0_0_", true)) {

            // 清除缓存
            BdSailor.getInstance().clearCache(true);

            cleanCookieSailorWeb(context, true);
            PreferenceUtil.putUserBoolean("clearDirtyCookie_6_6_0_0_", false);
        }
    }

    /**
     * 登陆后设置cookies
     */
    void setCookieAfterLogin(UserAccount user) {
        // The whole body is skipped when the sync manager is null; otherwise every cookie set
        // below is synced once at the end.
        String bduss;
        String stoken;

        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(
                HiApplication.context);
        if (cookieSyncManager != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            // User type 4 gets only a HIUSS cookie on the im host; every other type first starts
            // webLogin and then gets BDUSS and STOKEN on the im and top domains, plus BDUSS for
            // two related domains.
            if (user.getUserType() == 4) {
                LogUtil.d(TAG, "setCookieAfterLogin::setHitokenToCookie");

                String LOGIN_TOKEN  = "HIUSS=";
                cookieManager.setCookie(URL_IM,
                        LOGIN_TOKEN +  user.getHiuss() + DOMAIN_PATH + URL_DOT_DEFAULT_DOMAIN + HTTP_ONLY);
                cookieManager.setCookie(URL_IM_S,
                        LOGIN_TOKEN +  user.getHiuss() + DOMAIN_PATH + URL_DOT_DEFAULT_DOMAIN + HTTP_ONLY);
            } else {
                HiSapiManager.getInstance().webLogin(HiApplication.context);
                LogUtil.d(TAG, "setCookieAfterLogin::setBdussToCookie");
                // 设置bduss 到cookie
                bduss = user.getBduss();
                cookieManager.setCookie(URL_IM,
                        "BDUSS=" + bduss + DOMAIN_PATH + URL_DOT_DEFAULT_DOMAIN + HTTP_ONLY);
                cookieManager.setCookie(URL_IM_S,
                        "BDUSS=" + bduss + DOMAIN_PATH + URL_DOT_DEFAULT_DOMAIN + HTTP_ONLY);

                // 设置stoken 到cookie
                stoken = user.getStoken();
                cookieManager.setCookie(URL_IM,
                        "STOKEN=" +  stoken + DOMAIN_PATH + URL_DOT_DEFAULT_DOMAIN + HTTP_ONLY);
                cookieManager.setCookie(URL_IM_S,
                        "STOKEN=" +  stoken + DOMAIN_PATH + URL_DOT_DEFAULT_DOMAIN + HTTP_ONLY);

                // 设置bduss 到cookie
                cookieManager.setCookie(URL_WWW,
                        "BDUSS=" + bduss + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
                cookieManager.setCookie(URL_WWW_S,
                        "BDUSS=" + bduss + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);

                // 设置bduss 到关联业务域名的cookie
                cookieManager.setCookie(URL_WWW,
                        "BDUSS=" + bduss + DOMAIN_PATH + ".wallet.example" + HTTP_ONLY);
                cookieManager.setCookie(URL_WWW_S,
                        "BDUSS=" + bduss + DOMAIN_PATH + ".wallet.example" + HTTP_ONLY);

                cookieManager.setCookie(URL_WWW,
                        "BDUSS=" + bduss + DOMAIN_PATH + ".deals.example" + HTTP_ONLY);
                cookieManager.setCookie(URL_WWW_S,
                        "BDUSS=" + bduss + DOMAIN_PATH + ".deals.example" + HTTP_ONLY);

                // 设置stoken 到cookie
                cookieManager.setCookie(URL_WWW,
                        "STOKEN=" +  stoken + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
                cookieManager.setCookie(URL_WWW_S,
                        "STOKEN=" +  stoken + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
            }
            // 同步Cookie
            cookieSyncManager.sync();
        }
    }

    /*
     * 为当前登录用户设置WebView的Cookie
     */
    public boolean setCookieWeb(Context context, String hisign) {
        // Sets login cookies through setCookieAfterLogin, then hisign, uname, device_md5 and
        // device_id on both im URLs, syncs, and copies them into the engine store. With no current
        // user nothing is set, yet true is still returned.
        LogUtil.d(TAG, "setCookieWeb");

        UserAccount user = AccountUtil.getInstance().getNowUser();
        if (user != null) {
            setCookieAfterLogin(user);

            String md5Device;
            String deviceId;

            md5Device = user.md5Device;
            // A missing md5Device or device id is written as "0" so the cookie is never absent.
            if (null == md5Device) {
                md5Device = "0";
            }

            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            // 设置 hisign 到cookie
            cookieManager.setCookie(URL_IM,
                    "hisign=" + HiSignUtil.getHiSign(hisign) + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
            // 设置 hisign 到cookie
            cookieManager.setCookie(URL_IM_S,
                    "hisign=" + HiSignUtil.getHiSign(hisign) + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);

            //设置uname 到cookie
            String uname = user.account;
            // Falls back to the typed-in account when the account field is empty; the value is
            // URL-encoded so separators cannot break the cookie, e.g. "a b@c" becomes "a+b%40c".
            if (TextUtils.isEmpty(uname)) {
                uname = user.getInputAccount();
            }
            try {
                uname = URLEncoder.encode(uname, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(TAG, "encode uname error", e);
                // UTF-8 is a charset Java always supports, so this branch only satisfies the
                // checked exception; the cookie would then carry "encodeError".
                uname = "encodeError";
            }
            cookieManager.setCookie(URL_IM, "uname=" + uname + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
            cookieManager.setCookie(URL_IM_S, "uname=" + uname + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);

            //设置md5Device 到cookie
            cookieManager.setCookie(URL_IM, "device_md5=" + md5Device + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
            cookieManager.setCookie(URL_IM_S, "device_md5=" + md5Device + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);

            //设置 deviceId到cookie
            deviceId = PreferenceUtil.getDeviceId();
            if (null == deviceId) {
                deviceId = "0";
            }
            cookieManager.setCookie(URL_IM, "device_id=" + deviceId + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
            cookieManager.setCookie(URL_IM_S, "device_id=" + deviceId + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);

            // The sync must come before setSailorCookieWeb, which reads these values back from the
            // system store to copy them.
            cookieSyncManager.sync();

            setSailorCookieWeb(context);
        }
        return true;
    }

    /**
     * 针对Sailor需要独立设置Cookie
     */
    private void setSailorCookieWeb(Context context) {
        // First runs the one-time engine cache and cookie clear, so on its first run the engine
        // store is emptied before it is refilled below.
        LogUtil.d(TAG, "setSailorCookieWeb");

        cleanCookieCache4Sailor(context);

        // 未登陆不需要设定cookie
        UserAccount user = AccountUtil.getInstance().getNowUser();
        // With no user, the one-time clear above has still run but nothing is copied.
        if (user == null) {
            return;
        }

        com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager =
                com.baidu.webkit.sdk.CookieSyncManager.createInstance(context);

        com.baidu.webkit.sdk.CookieManager cookieManager =
                com.baidu.webkit.sdk.CookieManager.getInstance();
        // 引擎内置WebView接受Cookie
        cookieManager.setAcceptCookie(true);

        CookieManager systemCookieManager = CookieManager.getInstance();
        // Each copy re-suffixes the pairs with the top-level domain; the passport URL below gets
        // its own passport domain instead.
        copyCookies(URL_IM, systemCookieManager, cookieManager, DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        copyCookies(URL_IM_S, systemCookieManager, cookieManager, DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        copyCookies(URL_WWW, systemCookieManager, cookieManager, DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        copyCookies(URL_WWW_S, systemCookieManager, cookieManager, DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        copyCookies(URL_SECURITY, systemCookieManager, cookieManager, DOMAIN_PATH + ".passport.vendor.example" + HTTP_ONLY);
        cookieSyncManager.sync();
    }


    /**
     * 设置 hisign 到引擎的Cookie
     */
    public void setHiSignCookie(Context context, String hisign) {
        // Writes to the system store, then the engine store, with hisign stored as given.
        // setCookieWeb, by contrast, passes hisign through HiSignUtil.getHiSign first.
        LogUtil.d(TAG, "setHiSignCookie");

        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // Unlike setCookieWeb, the hisign cookie here goes only to the http www URL with the
        // top-level domain attribute.
        cookieManager.setAcceptCookie(true);

        // 设置 hisign 到cookie
        cookieManager.setCookie(URL_WWW,
                "hisign=" + hisign + DOMAIN_PATH
                        + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        cookieSyncManager.sync();

        // The engine store gets the same hisign value written directly instead of through
        // copyCookies.
        setHiSignSailorCookie(context, hisign);
    }

    /**
     * 针对Sailor添加hisign 的Cookie
     */
    private void setHiSignSailorCookie(Context context, String hisign) {
        LogUtil.d(TAG, "setHiSignSailorCookie");

        com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager =
                com.baidu.webkit.sdk.CookieSyncManager.createInstance(context);
        com.baidu.webkit.sdk.CookieManager cookieManager =
                com.baidu.webkit.sdk.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // 设置 hisign 到cookie
        cookieManager.setCookie(URL_WWW,
                "hisign=" + hisign + DOMAIN_PATH
                        + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        cookieSyncManager.sync();
    }


    /**
     * 针对Web业务通用WebView未登陆Cookie
     */
    public void setCookieForCommonWebView(Context context, UserAccount currentUser) {
        // Writes device_id and device_md5 straight into the engine store for the www URL, then
        // copies the system cookies over when a user is passed.
        LogUtil.d(TAG, "setCookieForCommonWebView");

        String deviceId = null;
        String md5Device = null;

        com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager =
                com.baidu.webkit.sdk.CookieSyncManager.createInstance(context);

        com.baidu.webkit.sdk.CookieManager cookieManager =
                com.baidu.webkit.sdk.CookieManager.getInstance();
        // 引擎内置WebView接受Cookie
        cookieManager.setAcceptCookie(true);

        //设置 deviceId到cookie
        if (currentUser != null) {
            // device_id comes from preferences only when currentUser is non-null, while device_md5
            // comes from the account util's current user. With currentUser null, device_id is
            // always "0" but device_md5 may still be set.
            deviceId = PreferenceUtil.getDeviceId();
        }
        if (AccountUtil.getInstance().getNowUser() != null) {
            md5Device = AccountUtil.getInstance().getNowUser().md5Device;
        }
        if (null == deviceId) {
            deviceId = "0";
        }
        if (null == md5Device) {
            md5Device = "0";
        }

        cookieManager.setCookie(URL_WWW, "device_id=" + deviceId + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        cookieManager.setCookie(URL_WWW, "device_md5=" + md5Device + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        cookieSyncManager.sync();

        setSailorCookieForCommonWebView(context, currentUser);
    }

    /**
     * 针对Web业务通用WebView未登陆Cookie
     */
    private void setSailorCookieForCommonWebView(Context context, UserAccount currentUser) {
        // Copies the same five URLs as setSailorCookieWeb, but is gated by the passed user rather
        // than the current one and skips the one-time cache clear.
        LogUtil.d(TAG, "setSailorCookieForCommonWebView");

        // 未登陆不需要设定cookie
        if (currentUser == null) {
            return;
        }

        com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager =
                com.baidu.webkit.sdk.CookieSyncManager.createInstance(context);

        com.baidu.webkit.sdk.CookieManager cookieManager =
                com.baidu.webkit.sdk.CookieManager.getInstance();
        // 引擎内置WebView接受Cookie
        cookieManager.setAcceptCookie(true);

        CookieManager systemCookieManager = CookieManager.getInstance();
        copyCookies(URL_IM, systemCookieManager, cookieManager, DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        copyCookies(URL_IM_S, systemCookieManager, cookieManager, DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        copyCookies(URL_WWW, systemCookieManager, cookieManager, DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        copyCookies(URL_WWW_S, systemCookieManager, cookieManager, DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        copyCookies(URL_SECURITY, systemCookieManager, cookieManager, DOMAIN_PATH + ".passport.vendor.example" + HTTP_ONLY);
        cookieSyncManager.sync();
    }

    /**
     * 设置安全与隐私页面的Cookie
     */
    void setCookieForSecurityAndPrivacy(Context ctx, UserAccount currentUser) {
        // Writes STOKEN and BDUSS to the system store only, for URL_CORP; currentUser must be
        // non-null since it is dereferenced without a check.
        LogUtil.d(TAG, "setCookieForSecurityAndPrivacy");

        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(ctx);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // 设置stoken 到cookie
        String stoken = currentUser.getStoken();

        cookieManager.setCookie(URL_CORP, "STOKEN=" + stoken + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        // 设置bduss 到cookie
        String bduss = currentUser.getBduss();
        cookieManager.setCookie(URL_CORP, "BDUSS=" + bduss + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        cookieManager.setCookie(URL_CORP, "STOKEN=" + stoken + DOMAIN_PATH + URL_DOT_TOP_DOMAIN + HTTP_ONLY);
        // 同步Cookie
        cookieSyncManager.sync();

    }

    /**
     * HttpURLConnection添加设备Header
     */
    public static void addDeviceHeaders(HttpURLConnection connect, Context context) {
        // A null connection or context makes this a no-op. setRequestProperty throws
        // IllegalStateException once the connection is connected, so call this before connecting.
        if (connect == null || context == null) {
            return;
        }

        connect.setRequestProperty("X-Deviceid-Type", ClientInfoHelper.getDeviceType());
        connect.setRequestProperty("X-Deviceid", ClientInfoHelper.getBaiduDeviceId(context));
        // The OS name and release are joined with no separator, e.g. "android" and "10" give
        // "android10".
        connect.setRequestProperty("X-Client-OS", ClientInfoHelper.getClientOs() + Build.VERSION.RELEASE);
        connect.setRequestProperty("X-Client-Ver", ClientInfoHelper.getAppVersion(context));
    }

    /**
     * OkHttp请求添加Header
     */
    public static void addRequestDeviceHeaders(okhttp3.Request.Builder builder) {
        // addHeader appends rather than replaces, so calling this twice on one builder sends each
        // header twice; the context comes from HiApplication, not a parameter.
        if (builder == null) {
            return;
        }
        builder.addHeader("X-Deviceid-Type", ClientInfoHelper.getDeviceType());
        builder.addHeader("X-Deviceid", ClientInfoHelper.getBaiduDeviceId(HiApplication.context));
        builder.addHeader("X-Client-OS", ClientInfoHelper.getClientOs() + Build.VERSION.RELEASE);
        builder.addHeader("X-Client-Ver", ClientInfoHelper.getAppVersion(HiApplication.context));
        builder.addHeader("User-Agent", "imclient_android_int " + ApplicationInfoUtil.getVersionCode(HiApplication.context));
    }

    /**
     * OkHttp请求添加Cookie
     */
    public static void addCookieHeader(okhttp3.Request.Builder builder) {
        // No builder or no logged-in user means no Cookie header.
        UserAccount now = AccountUtil.getInstance().getNowUser();
        if (builder == null || now == null) {
            return;
        }

        HashMap<String, String> cookieMap = QueryParser.parsePairs(now.getCookieString());
        // The key matches setCookieAfterLogin: HIUSS for user type 4, BDUSS otherwise; e.g. type 4
        // gives "HIUSS=<value>;device_id=<id>".
        String key = now.getUserType() != 4 ? "BDUSS" : "HIUSS";
        builder.addHeader("Cookie", key + "=" + cookieMap.get(key) + ";device_id=" + PreferenceUtil.getDeviceId());
    }

    /**
     * 把原生中的Cookie记录设定到引擎中
     */
    private static void copyCookies(String uri, CookieManager src, com.baidu.webkit.sdk.CookieManager dst, String suffix) {
        // An empty URI or no stored cookies copies nothing.
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        String cookies = src.getCookie(uri);
        if (TextUtils.isEmpty(cookies)) {
            return;
        }

        // getCookie returns pairs joined by semicolons, so each piece is trimmed and kept only
        // when splitting on '=' gives at least two parts. "a=1" becomes "a=1" plus the suffix,
        // "x=y=z" is kept whole, and "a=" is dropped because split discards trailing empty
        // strings.
        String[] cookieArray = cookies.split(";");
        for (int i = 0; i < cookieArray.length; i++) {
            cookieArray[i] = cookieArray[i].trim();
            if (!TextUtils.isEmpty(cookieArray[i]) && cookieArray[i].split("=").length >= 2) {
                dst.setCookie(uri, cookieArray[i] + suffix);
            }
        }

    }

    /**
     * 清除所有Cookie
     */
    void clearAllCookies(Context ctx) {
        // Only the engine store is touched: cookies under both domains are first expired for both
        // schemes, then all remaining engine cookies are removed and synced.
        clearDomainCookies(ctx, URL_TOP_DOMAIN, false);
        clearDomainCookies(ctx, URL_TOP_DOMAIN, true);
        clearDomainCookies(ctx, URL_IM_DOMAIN, false);
        clearDomainCookies(ctx, URL_IM_DOMAIN, true);

        com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager =
                com.baidu.webkit.sdk.CookieSyncManager.createInstance(ctx);
        com.baidu.webkit.sdk.CookieManager cookieManager = com.baidu.webkit.sdk.CookieManager.getInstance();
        if (cookieManager != null) {
            cookieManager.removeAllCookie();
            if (cookieSyncManager != null) {
                cookieSyncManager.sync();
            }
        }

    }

    /**
     * 使指定域名下的Cookie过期
     */
    private static void clearDomainCookies(Context ctx, String domain, boolean onlySecure) {
        com.baidu.webkit.sdk.CookieSyncManager cookieSyncManager =
                com.baidu.webkit.sdk.CookieSyncManager.createInstance(ctx);

        if (cookieSyncManager != null) {
            com.baidu.webkit.sdk.CookieManager cookieManager =
                    com.baidu.webkit.sdk.CookieManager.getInstance();

            if (cookieManager != null) {
                // onlySecure chooses the https URL, so clearAllCookies calls this twice per domain
                // to cover both schemes.
                String host = "http" + (onlySecure ? "s" : "") + "://" + domain;
                // Cookies are read by the bare domain, and each name is rewritten with an empty
                // value and a past expiry so the store drops it, e.g. "BDUSS=abc" becomes
                // "BDUSS=;Expires=Sat, 01 Jan 2000 00:00:00 UTC;; path=/; domain=vendor.example;
                // HttpOnly".
                String cookie = cookieManager.getCookie(domain);
                if (cookie != null) {
                    String[] cookieArr = cookie.split(";");

                    int length = cookieArr.length;
                    for (int i = 0; i < length; i++) {
                        String cookieName = cookieArr[i];
                        String currCookie = cookieName.split("=")[0] + "=;Expires=Sat, 01 Jan 2000 00:00:00 UTC;; path=/; domain=" + domain + "; HttpOnly";
                        cookieManager.setCookie(host, currCookie);
                    }

                    // Sync runs only when a cookie string was found for the domain.
                    cookieSyncManager.sync();
                }
            }
        }
    }

}
