package com.baidu.searchbox.aps.base.utils;

/**
 * Settings of the plugin framework that the host gives at start (PluginManager.setDebug).
 */
public class BaseConfiger {

    private static volatile boolean debug = false;

    /** Whether the framework writes its debug output. */
    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }
}
