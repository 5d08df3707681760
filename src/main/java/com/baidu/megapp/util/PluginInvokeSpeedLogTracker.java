package com.baidu.megapp.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * The plugin call-speed log: its entries (the phase times of one plugin call, see MegUtils) and
 * its folders below the external storage root. MultiFileStorageUtils writes the entries to
 * numbered files in the log folder and moves them to the tmp folder when they are collected.
 */
public class PluginInvokeSpeedLogTracker {

    private static final String TAG = "PluginInvokeSpeedLog";

    /** Folder of the log files being written, relative to the external storage root. */
    public static final String mPluginLogFilePath = "/megapp/plugin_log/pm/";
    /** Folder the log files are moved to when collected, relative to the external storage root. */
    public static final String mPluginLogTmpFilePath = "/megapp/plugin_log/tmp/";
    /** True while the log files are being collected (moved to the tmp folder). */
    public static volatile boolean mReadLogFlag = false;

    /** One plugin call: when it started and how long each phase took (ms). */
    public static class LogEntry {
        public String packageName;
        public long startTime;
        public long apsLogicTime;
        public long pluginEnvInitTime;
        public long pluginLoadInitTime;
        public long apsSystemTime;

        @Override
        public String toString() {
            return startTime + "\t" + packageName + "\t" + apsLogicTime + "\t" + pluginEnvInitTime
                    + "\t" + pluginLoadInitTime + "\t" + apsSystemTime;
        }
    }

    /**
     * In debug mode, logs msg with the size of every file in the log and tmp folders.
     */
    public static void printLog(String msg) {
        if (!MegUtils.isDebug()) {
            return;
        }
        StringBuilder sb = new StringBuilder(msg);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (String path : new String[]{mPluginLogFilePath, mPluginLogTmpFilePath}) {
            File[] files = new File(root + path).listFiles();
            if (files != null) {
                for (File file : files) {
                    sb.append(' ').append(path).append(file.getName()).append('=').append(file.length());
                }
            }
        }
        Log.d(TAG, sb.toString());
    }
}
