package com.baidu.hi.sapi2.api;

import android.text.TextUtils;

/**
 * Where the sign-in service lives. The domain is a setting; it points at this machine until the
 * app is configured for a real service.
 */
public class HiSapiUtils {

    /**
     * The release environment of the biometric sign-in.
     */
    public static final String PASS_RIMID_RELEASE = "release";

    private static volatile String defaultDomain = "127.0.0.1";

    public static void setDefaultDomain(String domain) {
        defaultDomain = domain;
    }

    public static String getPassDomain() {
        return defaultDomain;
    }

    /**
     * The sign-in domain under a replaced host (the host replacement table's domain); the default
     * without one.
     */
    public static String getPassDomain(String replacedDomain) {
        if (TextUtils.isEmpty(replacedDomain)) {
            return getPassDomain();
        }
        return replacedDomain;
    }
}
