/*
 * Stores a crash count and a crash timestamp in the global preference file, each 0 when never set;
 * GlobalPreference.init must run before any of these calls.
 */
package com.baidu.hi.push.util;

public class AppCrashStorage extends GlobalPreference {

    public static void setCrashCount(int count) {
        putInt("app_crash_count", count);
    }

    public static int getCrashCount() {
        return getInt("app_crash_count", 0);
    }

    public static void setCrashTime(long time) {
        putLong("app_crash_time", time);
    }

    public static long getCrashTimestamp() {
        return getLong("app_crash_time", 0);
    }
}
