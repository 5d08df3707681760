/*
 * Only null is replaced by fallback; an empty origin is returned as is.
 */
package com.baidu.bpit.android.utils;

/**
 * 返回缺省值的帮助类
 */
public class Fallbacks {

    public static String to(String origin, String fallback) {
        return origin != null ? origin : fallback;
    }
}
