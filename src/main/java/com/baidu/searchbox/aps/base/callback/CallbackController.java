/*
 * Hands out one shared controller that finds the host's statistics recorder on first request and
 * keeps it. getStatisticCallback asks PluginManager.newHostCallback for the class named under
 * META_DATA_STATISTIC. When that yields nothing, it stores NoStatistics instead, so callers always
 * get a non-null recorder and the lookup runs at most once per process.
 */
package com.baidu.searchbox.aps.base.callback;

import android.content.Context;

import com.baidu.searchbox.aps.base.PluginManager;

/**
 * The host's statistics callback, loaded from the class the host names in its manifest
 * meta-data ({@link #META_DATA_STATISTIC}). Without one, events are not recorded (each call
 * answers false).
 */
public class CallbackController {

    /**
     * The meta-data value must be the name of a class that implements StatisticCallback and can be
     * made through its no-argument constructor; otherwise newHostCallback answers null and the
     * no-op recorder is used.
     */
    public static final String META_DATA_STATISTIC = "aps.plugin.callback.statistic";

    private static CallbackController sInstance;

    private StatisticCallback statisticCallback;

    private CallbackController(Context context) {
    }

    /**
     * Synchronized on the class so that two threads' first calls can't create two controllers.
     */
    public static synchronized CallbackController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CallbackController(context);
        }
        return sInstance;
    }

    public synchronized StatisticCallback getStatisticCallback() {
        if (statisticCallback == null) {
            // Call this only after PluginManager.init. Before it, newHostCallback answers null and
            // NoStatistics is stored below, and since the field is never cleared, the host's
            // recorder would not be loaded later.
            statisticCallback = PluginManager.newHostCallback(META_DATA_STATISTIC, StatisticCallback.class);
        }
        // Covers a missing meta-data entry and a class that can't be found, made or cast.
        if (statisticCallback == null) {
            statisticCallback = new NoStatistics();
        }
        return statisticCallback;
    }

    /**
     * Its methods touch none of their arguments, so null contexts or package names pass without
     * error while no host recorder is present.
     */
    private static final class NoStatistics implements StatisticCallback {
        @Override
        public boolean addCheckDownloadApkStatisticInHost(Context context, int errorCode, String packageName,
                                                          long installId, String installSource, long downloadSpendTime) {
            return false;
        }

        @Override
        public boolean addInvokePluginStatisticInHost(Context context, int errorCode, String packageName,
                                                      String installSource, String invokeSource, int invokeType,
                                                      Object[] invokeParam, boolean isSilent, long installId) {
            return false;
        }

        @Override
        public boolean addInstallStatisticInHost(Context context, int errorCode, String packageName,
                                                 String installSource, long downloadSpendTime) {
            return false;
        }

        @Override
        public boolean addUninstallStatisticInHost(Context context, int errorCode, String packageName, long installId) {
            return false;
        }

        @Override
        public boolean addDownloadStartStatisticInHost(Context context, int errorCode, String packageName,
                                                       long startDownloadTimeStamp) {
            return false;
        }

        @Override
        public boolean addDownloadStatisticInHost(Context context, int errorCode, String packageName,
                                                  long downloadSpendTime, String apsKey) {
            return false;
        }

        @Override
        public boolean addInvokePluginSpeedStatisticInHost(Context context, long invokeTime, String packageName,
                                                           String installSource, String invokeSource, boolean isSilent,
                                                           int invokeType, long installId) {
            return false;
        }

        @Override
        public boolean addInstallPluginSpeedStatisticInHost(String packageName, String installSource,
                                                            String invokeSource, long installId,
                                                            boolean isInstallSuccess, boolean isDuringDownload) {
            return false;
        }
    }
}
