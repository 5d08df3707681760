/*
 * Declares the events the framework reports to the host: download checks, download starts and
 * ends, installs, uninstalls, plugin invocations, and the speed of invocations and installs.
 * CallbackController makes the implementation from the class the host names in its manifest
 * meta-data, so that class needs a no-argument constructor.
 */
package com.baidu.searchbox.aps.base.callback;

import android.content.Context;

/**
 * The host's statistics of plugin events; each returns true when the host has recorded it.
 */
public interface StatisticCallback {

    /**
     * A false return can also come from CallbackController's fallback, which answers false to
     * every event when the host supplies no recorder.
     */
    boolean addCheckDownloadApkStatisticInHost(Context context, int errorCode, String packageName, long installId,
                                               String installSource, long downloadSpendTime);

    boolean addInvokePluginStatisticInHost(Context context, int errorCode, String packageName, String installSource,
                                           String invokeSource, int invokeType, Object[] invokeParam, boolean isSilent,
                                           long installId);

    boolean addInstallStatisticInHost(Context context, int errorCode, String packageName, String installSource,
                                      long downloadSpendTime);

    boolean addUninstallStatisticInHost(Context context, int errorCode, String packageName, long installId);

    boolean addDownloadStartStatisticInHost(Context context, int errorCode, String packageName,
                                            long startDownloadTimeStamp);

    boolean addDownloadStatisticInHost(Context context, int errorCode, String packageName, long downloadSpendTime,
                                       String apsKey);

    boolean addInvokePluginSpeedStatisticInHost(Context context, long invokeTime, String packageName,
                                                String installSource, String invokeSource, boolean isSilent,
                                                int invokeType, long installId);

    /**
     * The only event reported without a Context, so an implementation must be able to record it
     * without one.
     */
    boolean addInstallPluginSpeedStatisticInHost(String packageName, String installSource, String invokeSource,
                                                 long installId, boolean isInstallSuccess, boolean isDuringDownload);
}
