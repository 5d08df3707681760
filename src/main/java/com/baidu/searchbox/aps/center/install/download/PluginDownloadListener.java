/*
 * Relays download callbacks for one plugin package into the install manager, which
 * PluginDownloadManager registers as that package's installer. Progress and pause sizes are
 * forwarded as they arrive. A finished download is checked against the stored download record and
 * the plugin group before an event is raised on the plugin's info. A failure records a statistic,
 * rewrites the stored record's download type and raises a different event. Only the application
 * context and package name are held, so one instance can serve every callback for its package.
 */
package com.baidu.searchbox.aps.center.install.download;

import android.content.Context;
import android.util.Log;

import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.manager.PluginStatisticManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.center.install.manager.InstallManager;
import com.baidu.searchbox.aps.center.install.manager.InstallTaskState;
import com.baidu.searchbox.aps.download.DownloadListener;

import java.io.File;

public class PluginDownloadListener implements DownloadListener {

    private Context context;

    private String packageName;

    public PluginDownloadListener(Context context, String packageName) {
        // Keeps the application context, so a listener held by download tasks does not keep the
        // caller's context alive.
        this.context = context.getApplicationContext();

        this.packageName = packageName;
    }

    @Override
    public void onStart(String url) {
        if (BaseConfiger.isDebug()) {
            Log.d("PDownloadBListener", "onDownloadStart: url=" + url);
        }
    }

    @Override
    public void onProgress(String url, int downloadSize, int totalSize, int percentNum) {
        if (BaseConfiger.isDebug()) {
            Log.d("PDownloadBListener", "onPause: url=" + url + ", " +
                    "currentBytes=" + downloadSize + ", totalBytes=" + totalSize +
                    ", speed=" + percentNum);
        }

        // Called on every progress callback; the three sizes are passed through unchanged.
        InstallManager.getInstance(context).notifyProgressUpdate(
                packageName, downloadSize, totalSize, percentNum);
    }

    @Override
    public void onSuccess(String url, File file, int downloadSize, int totalSize, int percentNum) {
        if (BaseConfiger.isDebug()) {
            Log.d("PDownloadBListener", "onDownloadSuccess: url=" + url);
        }

        // Success needs both a stored download record and a plugin still to download; if either is
        // missing, event 41 is raised instead of event 30.
        if (PluginDownloadManager.getInstance(context).getDownloadInfo(packageName) == null) {
            handleMissingPlugin();
            return;
        }

        PluginGroupManager.PluginGroup pluginGroup = PluginGroupManager.getPluginGroup(context, packageName);
        if (pluginGroup.downloadPlugin == null) {
            handleMissingPlugin();
            return;
        }

        handleDownloadComplete();
    }

    // The download finished, but there is no stored download info or no plugin to download any more.
    private void handleMissingPlugin() {
        InstallManager.getInstance(context).getPluginInfo(packageName).handleEvent(41);
    }

    /**
     * The success statistic (code 1) is added only when InstallManager has a task state for the
     * package, but event 30 is raised either way.
     */
    private void handleDownloadComplete() {
        InstallTaskState state = InstallManager.getInstance(context).getTaskState(packageName);
        if (state != null) {
            PluginStatisticManager.getInstance(context).addDownloadStatistic(
                    1,
                    packageName,
                    "Download Success With Retry: " + state.retryCount +
                            " | " +
                            "Install Type: " + state.patchDownloadPolicy);
        }
        InstallManager.getInstance(context).getPluginInfo(packageName).
                handleEvent(30);
    }

    @Override
    public void onError(String url, String errorInfo) {
        if (BaseConfiger.isDebug()) {
            Log.d("PDownloadBListener", "onDownloadFailed: url=" + url);
        }

        handleDownloadFailure(errorInfo);
    }

    /**
     * The failure statistic (code 3) joins the retry count, both policies and the error text. For
     * example, a stored patch record of type 2 is rewritten to type 3. The next startDownload then
     * resumes it under RETRY_DOWNLOAD_PLUGIN before event 40 is raised.
     */
    private void handleDownloadFailure(String errorInfo) {
        InstallTaskState state = InstallManager.getInstance(context).getTaskState(packageName);
        if (state != null) {
            PluginStatisticManager.getInstance(context).addDownloadStatistic(
                    3,
                    packageName,
                    "Download Fail With Retry: " + state.retryCount +
                            " | " + "Download Type: " + state.patchDownloadPolicy +
                            " | " + "Install Type: " + state.silentInstallPolicy + " | " + errorInfo);
        }
        PluginDownloadManager.DownloadInfo downloadInfo = PluginDownloadManager.getInstance(
                context).getDownloadInfo(packageName);
        if (downloadInfo != null) {
            // Mark the stored download so the next attempt is handled as a retry.
            downloadInfo.downloadType = 3;
            PluginDownloadManager.getInstance(context).saveDownloadInfo(packageName, downloadInfo);
        }
        InstallManager.getInstance(context).getPluginInfo(packageName).handleEvent(40);
    }

    @Override
    public void onCancel(String url) {
        if (BaseConfiger.isDebug()) {
            Log.d("PDownloadBListener", "onCancel: " + url);
        }
    }

    /**
     * Forwards to notifyProgressDetail rather than notifyProgressUpdate, and unlike the other
     * callbacks it never logs.
     */
    @Override
    public void onPause(String url, int downloadSize, int totalSize, int percentNum) {
        InstallManager.getInstance(context).notifyProgressDetail(
                packageName, downloadSize, totalSize, percentNum);
    }
}
