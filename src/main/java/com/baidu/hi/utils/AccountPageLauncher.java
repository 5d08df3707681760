/*
 * Builds each passport page's address by joining a fixed path to the pass domain, which
 * DebugSetConfig is asked for on every call, and opens that address in CommonWebView. The public
 * launch methods only pick the path.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.content.Intent;

import com.baidu.hi.activities.CommonWebView;

/**
 * 打开通行证（账号）相关的网页：注册、找回密码、解冻、账号安全、用户协议和隐私声明。
 * 网页都在 {@link DebugSetConfig#getPassDomain()} 所指的服务器上。
 */
public final class AccountPageLauncher {

    /**
     * Paths start with a slash and some carry a type query; pageUrl appends them unchanged.
     */
    static final String PAGE_REGISTER = "/passport/reg";
    static final String PAGE_FIND_PASSWORD_PHONE = "/passport/getpass?type=phone";
    static final String PAGE_FIND_PASSWORD_EMAIL = "/passport/getpass?type=email";
    static final String PAGE_UNFREEZE_PHONE = "/passport/unfreeze?type=phone";
    static final String PAGE_UNFREEZE_EMAIL = "/passport/unfreeze?type=email";
    static final String PAGE_ACCOUNT_SECURITY = "/passport/security";
    static final String PAGE_USER_AGREEMENT = "/passport/agreement";
    static final String PAGE_PRIVACY_POLICY = "/passport/privacy";

    private AccountPageLauncher() {
    }

    static String pageUrl(String page) {
        String domain = DebugSetConfig.getInstance().getPassDomain();
        if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
            domain = "https://" + domain;
        }
        // Only one trailing slash is removed, so the path's own slash isn't doubled.
        if (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        return domain + page;
    }

    static void open(Context context, String page) {
        // With no context, nothing opens.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CommonWebView.class);
        intent.putExtra(CommonWebView.COMMON_WEBVIEW_INTENT_URL, pageUrl(page));
        // Starting an activity from a context that isn't an Activity, such as the application,
        // needs a new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void launchRegister(Context context) {
        open(context, PAGE_REGISTER);
    }

    public static void launchFindPasswordPhone(Context context) {
        open(context, PAGE_FIND_PASSWORD_PHONE);
    }

    public static void launchFindPasswordEmail(Context context) {
        open(context, PAGE_FIND_PASSWORD_EMAIL);
    }

    public static void launchUnfreezePhone(Context context) {
        open(context, PAGE_UNFREEZE_PHONE);
    }

    public static void launchUnfreezeEmail(Context context) {
        open(context, PAGE_UNFREEZE_EMAIL);
    }

    public static void launchAccountSecurity(Context context) {
        open(context, PAGE_ACCOUNT_SECURITY);
    }

    public static void launchUserAgreement(Context context) {
        open(context, PAGE_USER_AGREEMENT);
    }

    public static void launchPrivacyPolicy(Context context) {
        open(context, PAGE_PRIVACY_POLICY);
    }

    /**
     * 用户协议网页的地址
     */
    public static String getAgreementUrl(Context context) {
        // Returns the address launchUserAgreement would open at this moment.
        return pageUrl(PAGE_USER_AGREEMENT);
    }
}
