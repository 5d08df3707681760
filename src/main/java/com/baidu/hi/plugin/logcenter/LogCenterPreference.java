/*
 * Wraps one named SharedPreferences file in typed reads and writes, keyed by PreferenceKey names;
 * here it holds override durations, alarm counters, upload requests and timestamps. initialize
 * must succeed before anything is stored. Until then, or if it fails, every save, remove and clear
 * does nothing and every getter returns its default. Writes go through apply, so later reads in
 * the same process see them at once while the disk write finishes in the background.
 */
package com.baidu.hi.plugin.logcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Accesses log center related preferences.
 */
public class LogCenterPreference {
    // constant expressions for default values of prefs
    static final boolean DEFAULT_BOOLEAN = false;
    /**
     * These defaults are returned when a key is absent or the store is not initialized. The
     * receiver's counters rely on getInt giving 0, so that count + 1 starts at 1.
     */
    static final int DEFAULT_INT = 0;
    static final long DEFAULT_LONG = 0;
    static final String DEFAULT_STRING = "";

    /**
     * Keys of log center preferences
     */
    public enum PreferenceKey {
        /**
         * Default FileLog Level
         */
        DEFAULT_FILELOG_LEVEL,
        /**
         * Default Logcat Level
         */
        DEFAULT_LOGCAT_LEVEL,
        /**
         * How long to reschedule the Logcat Level
         */
        LOGCAT_LEVEL_RESCHEDULE_ALARM_DURATION,
        /**
         * How long has the Logcat Level been rescheduled
         */
        LOGCAT_LEVEL_RESCHEDULE_ALARM_COUNT,
        /**
         * How long to reschedule the File Log
         */
        FILELOG_LEVEL_RESCHEDULE_ALARM_DURATION,
        /**
         * How long has the File Log been rescheduled
         */
        FILELOG_LEVEL_RESCHEDULE_ALARM_COUNT,
        /**
         * Upload File Url for rescheduled File Log
         */
        FILELOG_LEVEL_RESCHEDULE_ALARM_URL,
        /**
         * Start time of rescheduled File Log
         */
        FILELOG_LEVEL_RESCHEDULE_ALARM_START,
        /**
         * End time of rescheduled File Log
         */
        FILELOG_LEVEL_RESCHEDULE_ALARM_END, FILELOG_PERIODIC_UPLOAD_ALARM_COUNT, FILELOG_PERIODIC_UPLOAD_DURATION, FILELOG_PERIODIC_UPLOAD_URL, FILELOG_PERIODIC_UPLOAD_START, FILELOG_SPECIFIC_UPLOAD_IS_FORCE,// whether
        // this
        // is
        // force
        // upload
        FILELOG_SPECIFIC_UPLOAD_START, FILELOG_SPECIFIC_UPLOAD_END, FILELOG_SPECIFIC_UPLOAD_URL, FILELOG_SPECIFIC_UPLOAD_KEY, FILELOG_CLEAR_ALARM_COUNT, ;
    }

    /**
     * The file handle is static, so the file opened by the most recent successful initialize is
     * shared by every instance. The initialized flag, by contrast, is kept per instance.
     */
    private static SharedPreferences logCenterPreference;
    private boolean initialized = false;

    /**
     * A null or empty file name, or a failed package lookup, leaves this instance uninitialized. A
     * null context throws, because getApplicationContext is called on it.
     */
    public void initialize(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            try {
                DebugLogUtil.i("LogPreference initializing. " + fileName);
                // Opens the file through a package context for this app's own package, using
                // private mode plus MODE_MULTI_PROCESS. That flag makes Android reload the file
                // when another process has changed it.
                logCenterPreference = context.getApplicationContext()
                        .createPackageContext(context.getPackageName(), Context.CONTEXT_IGNORE_SECURITY)
                        .getSharedPreferences(fileName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                // Set only after the file has been opened, so a failure leaves the flag false and
                // all accessors fall back to defaults.
                initialized = true;
                return;
            } catch (PackageManager.NameNotFoundException e) {
                DebugLogUtil.e("", e);
            }

        }
        initialized = false;
    }

    /**
     * Each save uses its own editor and apply call. A series of saves is therefore a series of
     * separate commits, not one atomic change.
     */
    public void save(PreferenceKey key, String value) {
        if (initialized) {
            DebugLogUtil.i("LogPreference save " + key.name() + " as " + value);
            SharedPreferences.Editor editor = logCenterPreference.edit();
            editor.putString(key.name(), value);
            editor.apply();
        }
    }

    public void save(PreferenceKey key, long value) {
        if (initialized) {
            DebugLogUtil.i("LogPreference save " + key.name() + " as " + value);
            SharedPreferences.Editor editor = logCenterPreference.edit();
            editor.putLong(key.name(), value);
            editor.apply();
        }
    }

    public void save(PreferenceKey key, int value) {
        if (initialized) {
            DebugLogUtil.i("LogPreference save " + key.name() + " as " + value);
            SharedPreferences.Editor editor = logCenterPreference.edit();
            editor.putInt(key.name(), value);
            editor.apply();
        }
    }

    public void save(PreferenceKey key, boolean value) {
        if (initialized) {
            DebugLogUtil.i("LogPreference save " + key.name() + " as " + value);
            SharedPreferences.Editor editor = logCenterPreference.edit();
            editor.putBoolean(key.name(), value);
            editor.apply();
        }
    }

    public String getString(PreferenceKey key) {
        String value = DEFAULT_STRING;
        if (initialized) {
            value = logCenterPreference.getString(key.name(), DEFAULT_STRING);
            DebugLogUtil.i("LogPreference get " + key.name() + " value " + value);
        }
        return value;
    }

    public String getString(PreferenceKey key, String defValue) {
        String value = defValue;
        if (initialized) {
            value = logCenterPreference.getString(key.name(), defValue);
            DebugLogUtil.i("LogPreference get " + key.name() + " value " + value);
        }
        return value;
    }

    public long getLong(PreferenceKey key) {
        long value = DEFAULT_LONG;
        if (initialized) {
            value = logCenterPreference.getLong(key.name(), DEFAULT_LONG);
            DebugLogUtil.i("LogPreference get " + key.name() + " value " + value);
        }
        return value;
    }

    public long getLong(PreferenceKey key, long defValue) {
        long value = defValue;
        if (initialized) {
            value = logCenterPreference.getLong(key.name(), defValue);
            DebugLogUtil.i("LogPreference get " + key.name() + " value " + value);
        }
        return value;
    }

    public boolean getBoolean(PreferenceKey key) {
        boolean value = DEFAULT_BOOLEAN;
        if (initialized) {
            value = logCenterPreference.getBoolean(key.name(), DEFAULT_BOOLEAN);
            DebugLogUtil.i("LogPreference get " + key.name() + " value " + value);
        }
        return value;
    }

    public boolean getBoolean(PreferenceKey key, boolean defValue) {
        boolean value = defValue;
        if (initialized) {
            value = logCenterPreference.getBoolean(key.name(), defValue);
            DebugLogUtil.i("LogPreference get " + key.name() + " value " + value);
        }
        return value;
    }

    /**
     * Reading a key stored with a different type makes SharedPreferences throw ClassCastException,
     * so each key must always be saved with the same overload.
     */
    public int getInt(PreferenceKey key) {
        int value = DEFAULT_INT;
        if (initialized) {
            value = logCenterPreference.getInt(key.name(), DEFAULT_INT);
            DebugLogUtil.i("LogPreference get " + key.name() + " value " + value);
        }
        return value;
    }

    public int getInt(PreferenceKey key, int defValue) {
        int value = defValue;
        if (initialized) {
            value = logCenterPreference.getInt(key.name(), defValue);
            DebugLogUtil.i("LogPreference get " + key.name() + " value " + value);
        }
        return value;
    }

    /**
     * Wipes every entry in the file, including any not named by PreferenceKey.
     */
    public void clear() {
        if (initialized) {
            SharedPreferences.Editor editor = logCenterPreference.edit();
            editor.clear();
            editor.apply();
            DebugLogUtil.i("LogPreference cleared.");
        }
    }

    /**
     * After removal the getters return their defaults for this key. The receiver relies on this to
     * end an override or restart a count.
     */
    public void remove(PreferenceKey key) {
        if (initialized) {
            DebugLogUtil.i("LogPreference remove " + key.name());
            SharedPreferences.Editor editor = logCenterPreference.edit();
            editor.remove(key.name());
            editor.apply();
        }
    }
}
