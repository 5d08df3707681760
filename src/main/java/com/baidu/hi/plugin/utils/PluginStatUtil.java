package com.baidu.hi.plugin.utils;

import android.content.Context;

import com.baidu.mobstat.StatService;

/**
 * Statistics of the plugin framework: one event a plugin action (invoke, install, download), the
 * plugin's package as its label.
 */
public class PluginStatUtil {

    public static void countPluginEvent(Context context, String event, String packageName) {
        StatService.onEvent(context, event, packageName);
    }
}
