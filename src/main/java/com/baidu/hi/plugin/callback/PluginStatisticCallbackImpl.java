/*
 * Receives plugin statistic events from the plugin framework and writes each one, with its
 * parameters joined by '|', to the debug log. Four of them (invoke, install, download start and
 * download finish) are also passed to PluginStatUtil.countPluginEvent as a named counter for the
 * package. The uninstall, check-download and two speed events are only logged. Every method
 * returns false whatever the outcome. None of them looks at errorCode before counting, so events
 * reported with an error are counted as well.
 */
package com.baidu.hi.plugin.callback;

import android.content.Context;

import com.baidu.hi.plugin.utils.PluginStatUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.searchbox.aps.base.callback.StatisticCallback;

/**
 * 统计回调，目前只接入调用、安装、下载插件的统计
 */
public class PluginStatisticCallbackImpl implements StatisticCallback {
    private static final String TAG = "PluginStatisticCallbackImpl";

    @Override
    public boolean addCheckDownloadApkStatisticInHost(Context context, int errorCode, String packageName, long installId, String installSource, long downloadSpendTime) {
        // The context is unused here; only the log line is produced.
        LogUtil.APSD(TAG, "--- PluginStatisticCallbackImpl.addCheckDownloadApkStatisticInHost ---" + errorCode + "|" + packageName + "|" + installId + "|" + installSource + "|" + downloadSpendTime);
        return false;
    }

    @Override
    public boolean addInvokePluginStatisticInHost(Context context, int errorCode, String packageName, String installSource, String invokeSource, int invokeType, Object[] invokeParam, boolean isSilent, long installId) {
        LogUtil.APSD(TAG, "--- PluginStatisticCallbackImpl.addInvokePluginStatisticInHost ---" + errorCode + "|" + packageName + "|" + installSource + "|" + invokeSource + "|" + invokeType + "|" + isSilent + "|" + installId);
        // Counted as invoke_plugin regardless of errorCode. The invokeParam array is neither
        // logged nor counted.
        PluginStatUtil.countPluginEvent(context, "invoke_plugin", packageName);
        return false;
    }

    @Override
    public boolean addInstallStatisticInHost(Context context, int errorCode, String packageName, String installSource, long downloadSpendTime) {
        LogUtil.APSD(TAG, "--- PluginStatisticCallbackImpl.addInstallStatisticInHost ---" + errorCode + "|" + packageName + "|" + installSource + "|" + downloadSpendTime);
        // Counted as install_plugin whether or not errorCode reports a failed install.
        PluginStatUtil.countPluginEvent(context, "install_plugin", packageName);
        return false;
    }

    @Override
    public boolean addUninstallStatisticInHost(Context context, int errorCode, String packageName, long installId) {
        LogUtil.APSD(TAG, "--- PluginStatisticCallbackImpl.addUninstallStatisticInHost ---" + errorCode + "|" + packageName + "|" + installId);
        return false;
    }

    @Override
    public boolean addDownloadStartStatisticInHost(Context context, int errorCode, String packageName, long startDownloadTimeStamp) {
        LogUtil.APSD(TAG, "--- PluginStatisticCallbackImpl.addDownloadStartStatisticInHost ---" + errorCode + "|" + packageName + "|" + startDownloadTimeStamp);
        // start_download_plugin and the later download_plugin count are separate events. Comparing
        // them shows how many started downloads were reported back.
        PluginStatUtil.countPluginEvent(context, "start_download_plugin", packageName);
        return false;
    }

    @Override
    public boolean addDownloadStatisticInHost(Context context, int errorCode, String packageName, long downloadSpendTime, String apsKey) {
        LogUtil.APSD(TAG, "--- PluginStatisticCallbackImpl.addDownloadStatisticInHost ---" + errorCode + "|" + packageName + "|" + downloadSpendTime + "|" + apsKey);
        // download_plugin is counted for every report, including ones with a nonzero errorCode.
        // The apsKey only appears in the log.
        PluginStatUtil.countPluginEvent(context, "download_plugin", packageName);
        return false;
    }

    @Override
    public boolean addInvokePluginSpeedStatisticInHost(Context context, long invokeTime, String packageName, String installSource,
                                                       String invokeSource, boolean isSilent, int invokeType, long installId) {
        // invokeTime is written to the log only; no speed counter is recorded.
        LogUtil.APSD(TAG, "--- PluginStatisticCallbackImpl.addInvokePluginSpeedStatisticInHost ---" + invokeTime + "|" + packageName + "|" + installSource
                + "|" + invokeSource + "|" + isSilent + "|" + invokeType + "|" + installId);
        return false;
    }

    @Override
    public boolean addInstallPluginSpeedStatisticInHost(String packageName, String installSource, String invokeSource, long installId, boolean isInstallSuccess, boolean isDuringDownload) {
        // This hook receives no Context, and it only logs the install and download flags.
        LogUtil.APSD(TAG, "--- PluginStatisticCallbackImpl.addInstallPluginSpeedStatisticInHost ---" + packageName + "|" + installSource
                + "|" + invokeSource + "|" + installId + "|" + isInstallSuccess + "|" + isDuringDownload);
        return false;
    }
}
