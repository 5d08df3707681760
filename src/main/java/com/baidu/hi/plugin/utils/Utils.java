package com.baidu.hi.plugin.utils;

import com.baidu.hi.utils.FileUtil;

/**
 * Settings and helpers of the plugin framework's host side.
 */
public class Utils {

    /** Debug output of the plugin framework (and no signature check of plugins). */
    public static final boolean DEBUG = false;

    /** The host app, whose signature the plugins must carry. */
    public static final String ROOT_PACKAGE_NAME = "com.baidu.hi";

    /**
     * A size for people, e.g. "1.50MB", "300.00KB", "12B".
     */
    public static String formetFileSize(long size) {
        return FileUtil.formetFileSize(size);
    }
}
