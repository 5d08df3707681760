package com.baidu.megapp.util;

/**
 * Helpers of the plugin loader: process names, plugin process modes, APK times.
 */
public class Util {
}
