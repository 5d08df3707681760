// Stand-in for com.baidu.crabsdk.CrabSDK, the maker's crash-report SDK. Nothing is reported
// anywhere: the settings and the user details the app gives are kept in memory only.
package com.baidu.crabsdk;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class CrabSDK {
    private static final Map<String, String> customKV = new HashMap<>();
    private static String userName;
    private static String uid;
    private static boolean enableLog;
    private static boolean collectScreenshot;
    private static boolean initialized;

    public static void init(Application application, String appKey) {
        initialized = true;
    }

    public static void openNativeCrashHandler() {
    }

    public static void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    public static void setCollectScreenshot(boolean collect) {
        collectScreenshot = collect;
    }

    public static synchronized void setUsersCustomKV(String key, String value) {
        customKV.put(key, value);
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setUid(String id) {
        uid = id;
    }
}
