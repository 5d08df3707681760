package com.baidu.hi.apssdk;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigStore {
    private static ConfigStore instance;
    private static SharedPreferences prefs;

    /**
     * constructor function
     *
     * @param filename preferences file name, "apssdk.conf" when null
     */
    private ConfigStore(Context context, String filename) {
        // prefs is static, so only the first construction's filename takes effect.
        if (prefs == null) {
            String spFileName = null;
            if (filename == null) {
                spFileName = "apssdk.conf";
            } else {
                spFileName = filename;
            }
            prefs = context.getApplicationContext().getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        }
    }

    /**
     * contains function
     *
     * @return true if contains key
     */
    public static boolean contains(String k) {
        // Static accessors need getInstance to have run first; until then prefs is null.
        return prefs.contains(k);
    }

    /**
     * get long value
     *
     * @return long value, -1 if absent
     */
    public static long getLong(String k) {
        // A stored -1 looks the same as an absent key; use contains to tell them apart.
        return prefs.getLong(k, -1);
    }

    /**
     * get instance
     */
    public static ConfigStore getInstance(Context context, String filename) {
        if (instance == null) {
            instance = new ConfigStore(context, filename);
        }
        return instance;
    }

    /**
     * put long value
     */
    public static void putLong(String k, long v) {
        // apply writes to disk asynchronously, but the new value is readable immediately.
        prefs.edit().putLong(k, v).apply();
    }

    /**
     * get double value
     *
     * @param defValue: default value
     * @return double value
     */
    public double getDouble(String k, double defValue) {
        if (!contains(k)) {
            return defValue;
        }
        // The contains check is needed because the -1 default would decode as NaN.
        return Double.longBitsToDouble(getLong(k));
    }

    /**
     * put double value
     */
    public void putDouble(String k, double v) {
        // Raw bits keep every double, NaN payloads included, unchanged when read back.
        putLong(k, Double.doubleToRawLongBits(v));
    }
}
