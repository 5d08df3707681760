/*
 * Holds one constant, a default cache limit of ten.
 */
package com.baidu.searchbox.aps.base.utils;

public class PluginCacheUtils {
    public static final int DEAFULT_CACHE_LIMIT_VALUE = 10;
}
