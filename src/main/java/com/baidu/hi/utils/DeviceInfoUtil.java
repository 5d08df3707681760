package com.baidu.hi.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.baidu.hi.HiApplication;

/**
 * 崩溃日志里的应用和系统信息。
 */
public final class DeviceInfoUtil {

    private DeviceInfoUtil() {
    }

    /**
     * 包名、版本名和版本号，一项一行
     */
    public static String getAppInfo(Context context) {
        if (context == null) {
            return "";
        }
        return "package: " + context.getPackageName() + "\n"
                + "versionName: " + ApplicationInfoUtil.getVersionName(context) + "\n"
                + "versionCode: " + ApplicationInfoUtil.getVersionCode(context) + "\n";
    }

    /**
     * 厂商、型号、系统版本和 SDK 版本，一项一行
     */
    public static String getSystemInfo() {
        return "manufacturer: " + Build.MANUFACTURER + "\n"
                + "model: " + Build.MODEL + "\n"
                + "release: " + Build.VERSION.RELEASE + "\n"
                + "sdk: " + Build.VERSION.SDK_INT + "\n";
    }

    /**
     * 当前应用是否为可调试（debug）包
     */
    public static boolean isDebug() {
        Context context = HiApplication.context;
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
