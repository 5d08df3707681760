package com.baidu.hi.sapi2.api;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.baidu.hi.utils.LogUtil;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;

/**
 * The app's side of the sign-in SDK: its settings (domain, application id), and handing the
 * signed-in session on to the web pages.
 */
public class HiSapiManager {

    private static final String TAG = "HiSapiManager";

    private static volatile HiSapiManager instance;

    private volatile String domain;
    private volatile String applicationId;
    private volatile String bioEnvironment;
    private volatile Context context;

    private HiSapiManager() {
    }

    public static HiSapiManager getInstance() {
        if (instance == null) {
            synchronized (HiSapiManager.class) {
                if (instance == null) {
                    instance = new HiSapiManager();
                }
            }
        }
        return instance;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void init(Context context, String domain) {
        this.context = context != null ? context.getApplicationContext() : null;
        if (!TextUtils.isEmpty(domain)) {
            this.domain = domain;
        }
        LogUtil.d(TAG, "init domain=" + this.domain);
    }

    public boolean isInitialized() {
        return context != null;
    }

    public void initBioManager(Context context, String environment) {
        this.bioEnvironment = environment;
    }

    public String getBioEnvironment() {
        return bioEnvironment;
    }

    /**
     * Puts the signed-in session's BDUSS into the web cookies of the sign-in domain, so that web
     * pages are signed in too. Without a session nothing changes.
     */
    public void webLogin(Context context) {
        SapiAccount account = SapiAccountManager.getInstance().getSession();
        if (account == null || TextUtils.isEmpty(account.bduss) || TextUtils.isEmpty(domain)) {
            return;
        }
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(domain, "BDUSS=" + account.bduss + ";path=/;httponly");
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "webLogin", e);
        }
    }
}
