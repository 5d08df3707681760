package com.baidu.hi.mail.eas.lib.base;

/**
 * String helpers of the mail library.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
