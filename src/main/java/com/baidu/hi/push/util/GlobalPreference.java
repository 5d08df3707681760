/*
 * Static wrapper around one private SharedPreferences file named "push.global", used by subclasses
 * such as the crash and JSON storage helpers. init must run before any get or put; every accessor
 * checks this and throws a RuntimeException otherwise. Writes use apply, so later reads see the
 * new value at once while the disk write happens in the background.
 */
package com.baidu.hi.push.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @Description ：进程全局SP文件，通过getXXXXX以及putXXXXX访问
 */
public abstract class GlobalPreference {

    /**
     * Set by the first successful init and never replaced.
     */
    private static SharedPreferences mPreferences = null;

    /**
     * @param context 上下文
     */
    public static void init(Context context) {
        // Only the first successful call takes effect; later calls return early, even with a null
        // context.
        if (mPreferences == null) {
            if (context == null) {
                throw new RuntimeException("Context can't be null.");
            }
            mPreferences = context.getSharedPreferences("push.global", Context.MODE_PRIVATE);
        }
    }

    /**
     * 检查是否已初始化
     */
    private static void checkInitialized() {
        if (mPreferences == null) {
            throw new RuntimeException("GlobalPreference is not initialized.");
        }
    }

    //////////////////////读取接口区域////////////////////////////////////
    public static String getString(String key, String defValue) {
        checkInitialized();
        return mPreferences.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        checkInitialized();
        return mPreferences.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        checkInitialized();
        return mPreferences.getLong(key, defValue);
    }


    //////////////////////存储接口区域////////////////////////////////////

    public static void putString(String key, String value) {
        checkInitialized();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putLong(String key, long value) {
        checkInitialized();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putInt(String key, int value) {
        checkInitialized();
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
}
