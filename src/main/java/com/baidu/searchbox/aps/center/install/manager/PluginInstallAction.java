/*
 * Carries out the work behind each step of a per-package plugin install flow: checking the
 * network, fetching the plugin's server record, starting, pausing and retrying downloads,
 * installing the downloaded file, and reporting the outcome to callbacks and statistics. Each
 * public method takes a package name, looks up that package's InstallTaskState and
 * PluginInstallManager2 through InstallManager, does its work, and usually feeds a numeric event
 * back through handleEvent or onEvent to move the flow on. InstallTaskState fields such as
 * priority, retryCount, patchDownloadPolicy, autoPausePolicy, updating and locked are mutable
 * state shared between steps, read and rewritten here from one call to the next. A saved
 * InstallStateInfo lets executeInit pick up a flow at a later stage instead of starting over.
 */
package com.baidu.searchbox.aps.center.install.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.base.db.PluginControl;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.manager.PluginStatisticManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;
import com.baidu.searchbox.aps.center.install.action.ActionFactory;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.download.PluginDownloadManager;
import com.baidu.searchbox.aps.center.install.process.PluginInstallProcessor;
import com.baidu.searchbox.aps.center.install.type.DownloadType;
import com.baidu.searchbox.aps.center.install.type.InstallType;
import com.baidu.searchbox.aps.center.install.type.PauseType;
import com.baidu.searchbox.aps.center.install.type.ResumeType;
import com.baidu.searchbox.aps.download.DownloadManager;
import com.baidu.searchbox.aps.net.PluginActionTaskHelper;
import com.baidu.searchbox.aps.net.PluginList;
import com.baidu.searchbox.aps.net.PluginListResponseCallback;
import com.baidu.searchbox.aps.net.PluginNetData;
import com.baidu.searchbox.aps.net.PluginOneActionTask;
import com.baidu.searchbox.aps.net.base.IResponseHandler;
import com.baidu.searchbox.aps.net.base.NetResponse;
import com.baidu.searchbox.aps.net.callback.NetCallbackManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton that holds no per-package data of its own; every call fetches the package's task state
 * and manager again from InstallManager, so changes made there by other steps are always seen.
 */
public final class PluginInstallAction {


    /**
     * Volatile so the double-checked locking in getInstance cannot publish a partly built instance
     * to another thread.
     */
    private static volatile PluginInstallAction instance;
    private Context context;

    private PluginInstallAction(Context context) {
        // Only the application context is kept, so the long-lived singleton never pins an
        // Activity; the argument must not be null.
        this.context = context.getApplicationContext();
    }

    /**
     * Exponential backoff in milliseconds, 2^exp × 30 s; exp 0 gives 30000, 1 gives 60000, 2 gives
     * 120000, 3 gives 240000.
     */
    private long calcBackoffDelay(int exp) {
        return ((long) Math.pow(2.0d, (double) exp)) * 30 * 1000;
    }

    private long getDelayTime(InstallTaskState paramState) {
        long delayTime = calcBackoffDelay(paramState.retryCount);
        // Caps the wait at ten minutes; retryCount 4 gives 480000 and stays as is, while
        // retryCount 5 would give 960000 and is cut to 600000.
        delayTime = Math.min(delayTime, 600000L);

        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "delayTime:" + delayTime);
        }

        return delayTime;
    }

    /**
     * The context is used only by the first call that creates the instance; the argument of any
     * later call is ignored.
     */
    public static PluginInstallAction getInstance(Context context) {
        if (instance == null) {
            synchronized (PluginInstallAction.class) {
                if (instance == null) {
                    instance = new PluginInstallAction(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only the first code is carried into the ExtraInfo and any further codes are dropped; with no
     * codes the result is null, and that null is passed straight on to notifyCallbacks by the
     * callers.
     */
    private String buildStatusInfo(int... params) {
        if (params == null || params.length == 0) {
            return null;
        }
        PluginInstallCallback.ExtraInfo statusInfo = new PluginInstallCallback.ExtraInfo();
        statusInfo.statusCode = params[0];
        return statusInfo.toString();
    }

    /**
     * Maps the result of PluginDownloadManager.startDownload to the next event. Every case except
     * -5 first marks the task as auto-paused; 1 does nothing more, 2 sends 30, -1/-3/-4/-6 send
     * 45, and any unlisted code sends 41. For -5 the existing autoPausePolicy is left unchanged
     * and decides between event 20 (auto) and 21 (manual or other).
     */
    private void handleErrorCode(final String packageName, int errorCode) {
        // Both lookups are expected to return objects, since the switch dereferences them for a
        // package already in the flow.
        PluginInstallManager2 manager = InstallManager.getInstance(context).getPluginInfo(packageName);
        InstallTaskState paramState = InstallManager.getInstance(context).getTaskState(packageName);
        switch (errorCode) {
            case 1: {
                markAutoPause(packageName);
                break;
            }
            case 2: {
                markAutoPause(packageName);
                manager.handleEvent(30);
                break;
            }
            case -6:
            case -4:
            case -3:
            case -1: {
                markAutoPause(packageName);
                manager.handleEvent(45);
                break;
            }
            case -5: {
                if (paramState.autoPausePolicy == PauseType.AUTO_PAUSE_PLUGIN) {
                    manager.handleEvent(20);
                } else {
                    manager.handleEvent(21);
                }
                break;
            }
            default: {
                markAutoPause(packageName);
                manager.handleEvent(41);
            }
        }
    }

    /**
     * Both the host lookup and the fallback network task report through the same callback, so list
     * results, control data and network errors are handled the same way whichever source answers.
     */
    private void requestPluginList(final String packageName, final InstallTaskState packageParams) {
        PluginListResponseCallback callback = new PluginListResponseCallback() {
            @Override
            protected void onPluginList(int resultCode, List<NetResponse<String>> netResponse, PluginList pluginList) {
                handlePluginListResponse(packageName, packageParams, resultCode, netResponse, pluginList);
            }

            @Override
            protected void onPluginData(String hostPackageName, PluginNetData pluginNetData) {
                // Control data is applied only when a package name is known; with no net data, an
                // empty disable set and -1 for both version bounds are written.
                if (!TextUtils.isEmpty(packageName)) {
                    if (pluginNetData == null) {
                        PluginDBManager.getInstance(context).handleControl(packageName, new HashSet<Long>(), -1, -1);
                    } else {
                        Set<Long> disableSet = PluginActionTaskHelper.parseDisable(pluginNetData.disable);
                        long minVersion = pluginNetData.minVersion;
                        long maxVersion = -1;
                        // A maximum version is set only for a forced update; for example, force
                        // with version 12 gives bounds (minVersion, 12), while no force leaves the
                        // maximum at -1.
                        if (pluginNetData.force) {
                            maxVersion = pluginNetData.version;
                        }
                        PluginDBManager.getInstance(context).handleControl(packageName, disableSet, minVersion, maxVersion);
                    }
                }
            }

            @Override
            public void handleNetException(int code) {
                PluginInstallManager2 manager = InstallManager.getInstance(context).getPluginInfo(packageName);
                // State changes are made under the manager's lock so they do not interleave with
                // other events for the same package.
                synchronized (manager.getLock()) {
                    // Priority 4 together with code 101 is the same result handleCheckNet gives
                    // when there is no connection.
                    packageParams.priority = 4;
                    notifyInstallFailed(packageName, 101);
                }
            }

            @Override
            public void handleNoResponse(int code, List<NetResponse<String>> ipResponse) {
                PluginInstallManager2 manager = InstallManager.getInstance(context).getPluginInfo(packageName);
                synchronized (manager.getLock()) {
                    packageParams.priority = 4;
                    notifyInstallFailed(packageName, 101);
                }
            }
        };
        // Only when getNetDataInHost returns false is a PluginOneActionTask created and executed
        // with this callback; a true return starts no task here.
        if (!NetCallbackManager.getInstance(context).getNetDataCallback().getNetDataInHost(packageName, callback)) {
            PluginOneActionTask pluginOneActionTask = new PluginOneActionTask(context, packageName);
            pluginOneActionTask.setResponseCallback(callback);
            pluginOneActionTask.execute();
        }
    }

    /**
     * Checks the server answer step by step, and the first failing check ends the method. A
     * missing list, a first entry that is missing or names another package, or an entry marked
     * broken or needRemove gives code 102; a disabled entry gives 103; a version below the
     * required one gives 104. Each failure sets priority 4, while a path that goes on to install
     * sets priority 3.
     */
    private void handlePluginListResponse(final String packageName, final InstallTaskState packageParams,
                                          int code, List<NetResponse<String>> ipResponse, PluginList pluginList) {
        PluginInstallManager2 manager = InstallManager.getInstance(context).getPluginInfo(packageName);
        if (pluginList == null) {
            if (BaseConfiger.isDebug()) {
                Log.d("PluginInstallAction", "handleExecuteOnePluginTask handleResponse: plugin list == null");
            }
            synchronized (manager.getLock()) {
                packageParams.priority = 4;
                notifyInstallFailed(packageName, 102);
            }
            return;
        }
        List<Plugin> plugins = pluginList.getPluginList();
        Plugin plugin = null;
        if (plugins != null && plugins.size() > 0) {
            // Only the first entry of the returned list is examined; any further entries are
            // ignored.
            plugin = plugins.get(0);
        }
        if (plugin != null && (TextUtils.equals(packageName, plugin.getPackageName()))) {
            if (BaseConfiger.isDebug()) {
                Log.d("PluginInstallAction", "handleExecuteOnePluginTaskNetResponse: " + plugin.toString());
            }
            // The server record is stored before the checks below, so the plugin group read
            // afterwards already reflects it.
            PluginDBManager.getInstance(context).handleNet(plugin);
            if (plugin.broken || plugin.needRemove) {
                synchronized (manager.getLock()) {
                    packageParams.priority = 4;
                    notifyInstallFailed(packageName, 102);
                }
                return;
            }
            if (!plugin.enable) {
                synchronized (manager.getLock()) {
                    packageParams.priority = 4;
                    notifyInstallFailed(packageName, 103);
                }
                return;
            }
            // startTime acts as the minimum acceptable version here, and a negative value skips
            // the check; startTime 5 with server version 4 fails with 104, while version 5 or
            // higher passes.
            if (packageParams.startTime >= 0 && plugin.version < packageParams.startTime) {
                synchronized (manager.getLock()) {
                    packageParams.priority = 4;
                    notifyInstallFailed(packageName, 104);
                }
                return;
            }
            PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(context, packageName);
            // A pending download or update entry is enough to start installing at once, without
            // looking at the installed entry.
            if (group.downloadPlugin != null || group.updatePlugin != null) {
                synchronized (manager.getLock()) {
                    packageParams.priority = 3;
                    startInstall(packageName);
                }
                return;
            }
            // With no usable installed entry, failure is reported with an empty code array.
            if (group.installPlugin == null || group.installPlugin.broken) {
                synchronized (manager.getLock()) {
                    packageParams.priority = 4;
                    notifyInstallFailed(packageName);
                }
                return;
            }
            Plugin installPlugin = group.installPlugin;
            if (!installPlugin.enable) {
                synchronized (manager.getLock()) {
                    packageParams.priority = 4;
                    notifyInstallFailed(packageName, 103);
                }
                return;
            }
            // Already installed under the package manager gives event 5; otherwise the installed
            // entry has its broken and needRemove flags cleared, is written back and retyped, and
            // is then installed again through startInstall.
            if (MAPackageManager.getInstance(context).isPackageInstalled(packageName)) {
                synchronized (manager.getLock()) {
                    manager.handleEvent(5);
                }
            } else {
                installPlugin.broken = false;
                installPlugin.needRemove = false;
                synchronized (manager.getLock()) {
                    PluginControl.getInstance(context).updatePlugin(installPlugin, true);
                    PluginControl.getInstance(context).updatePluginType(packageName, 3, 1, true);
                    packageParams.priority = 3;
                    startInstall(packageName);
                }
            }
        } else {
            if (BaseConfiger.isDebug()) {
                Log.d("PluginInstallAction", "handleExecuteOnePluginTaskNetResponse: plugin == null or packageName error!");
            }
            synchronized (manager.getLock()) {
                packageParams.priority = 4;
                notifyInstallFailed(packageName, 102);
            }
        }
    }

    /**
     * Records why the download stopped and always sets the task to resume automatically. With no
     * download record, event 42 is sent at once; otherwise only the DownloadManager task for that
     * URL is paused and no event is sent here.
     */
    private void handleDownloadPause(final String packageName, PauseType type) {
        InstallTaskState paramState = InstallManager.getInstance(context).getTaskState(packageName);
        paramState.autoPausePolicy = type;
        paramState.autoResumePolicy = ResumeType.AUTO_RESUME_PLUGIN;
        PluginDownloadManager.DownloadInfo info = PluginDownloadManager.getInstance(context).getDownloadInfo(packageName);
        if (info == null) {
            if (BaseConfiger.isDebug()) {
                Log.d("PluginInstallAction", "handleDownloadPause: info == null");
            }
            InstallManager.getInstance(context).getPluginInfo(packageName).handleEvent(42);
        } else {
            if (BaseConfiger.isDebug()) {
                Log.d("PluginInstallAction", "handleDownloadPause: info.downloadUrl=" + info.downloadUrl);
            }
            DownloadManager.getInstance(context).pauseTask(info.downloadUrl);
        }
        PluginStatisticManager.getInstance(context).addSpeedStatistic("cancel_flow", packageName);
    }

    /**
     * Priority 2 marks the network check as in progress; with no connection it becomes 4 and
     * failure 101 is reported before any request is made.
     */
    private void handleCheckNet(final String packageName, final InstallTaskState packageParams) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "handleCheckNet: packageName=" + packageName + ", params=" + packageParams.toString());
        }
        packageParams.priority = 2;
        if (!CommonUtils.isNetworkConnected(context)) {
            if (BaseConfiger.isDebug()) {
                Log.d("PluginInstallAction", "handleCheckNet: network not connected!");
            }
            packageParams.priority = 4;
            notifyInstallFailed(packageName, 101);
            return;
        }
        // Listeners are told the install has started before the plugin list request goes out.
        InstallManager.getInstance(context).notifyInstallStart(packageName);
        requestPluginList(packageName, packageParams);
    }

    /**
     * Chooses the next retry from the current download policy. Off WiFi it always fails with
     * 44/101 and leaves retryCount as it is. The policy moves from PATCH to FULL, then from FULL
     * to RETRY with an IP list lookup first; any other policy just retries. Starting at PATCH with
     * retryCount 0, the calls give FULL/1, RETRY/2, RETRY/3, and the fourth call gives event 8
     * with code 105.
     */
    private void retryDownload(final String packageName, final InstallTaskState installPackageParams) {
        final PluginInstallManager2 manager = InstallManager.getInstance(context).getPluginInfo(packageName);
        if (!CommonUtils.isWifiNetworkConnected(context)) {
            manager.handleEvent(44, 101);
        } else if (installPackageParams.patchDownloadPolicy == DownloadType.FULL_DOWNLOAD_PLUGIN) {
            // Only counts 0, 1 and 2 allow another attempt, so at most three retries happen; a
            // count of 3 or a negative count ends with event 8 and code 105.
            if (installPackageParams.retryCount < 3 && installPackageParams.retryCount >= 0) {
                installPackageParams.retryCount++;
                // The policy is switched before the lookup, so a later retry takes the final else
                // branch instead of repeating the IP lookup.
                installPackageParams.patchDownloadPolicy = DownloadType.RETRY_DOWNLOAD_PLUGIN;
                final PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(context, packageName);
                if (group.downloadPlugin != null && !TextUtils.isEmpty(group.downloadPlugin.downloadUrl)) {
                    String url = group.downloadPlugin.downloadUrl;
                    String hostName = PluginDownloadManager.extractHost(url);
                    // With no host in the download URL there is nothing to look up, and the
                    // download is reported failed with event 3.
                    if (TextUtils.isEmpty(hostName)) {
                        manager.handleEvent(3);
                        return;
                    }
                    // Every outcome of the IP list lookup continues with the download.
                    IResponseHandler.ResponseCallback callback = new IResponseHandler.ResponseCallback() {
                        public void handleResponseList(int requestCode, List<NetResponse<String>> netResponses,
                                                       List<String> extraToken) {
                            manager.handleEvent(10);
                        }

                        @Override
                        public void handleNetException(int requestCode) {
                            manager.handleEvent(10);
                        }

                        @Override
                        public void handleNoResponse(int requestCode, List netResponses) {
                            manager.handleEvent(10);
                        }

                        @Override
                        public void handleResponse(int requestCode, List netResponses, Object result) {
                            // The untyped result is cast to List<String> and passed on;
                            // handleResponseList ignores it and sends event 10.
                            handleResponseList(requestCode, netResponses, (List<String>) result);
                        }
                    };
                    NetCallbackManager.getInstance(context).getNetDataCallback().getMultiSourceIPList(hostName, callback);
                } else {
                    manager.handleEvent(3);
                }
            } else {
                manager.handleEvent(8, 105);
            }
        } else if (installPackageParams.patchDownloadPolicy == DownloadType.PATCH_DOWNLOAD_PLUGIN) {
            if (installPackageParams.retryCount < 3 && installPackageParams.retryCount >= 0) {
                installPackageParams.retryCount++;
                // A failed patch download is retried as a full download; event 10 is sent only
                // when a download URL exists, otherwise event 3.
                installPackageParams.patchDownloadPolicy = DownloadType.FULL_DOWNLOAD_PLUGIN;
                PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(context, packageName);
                if (group.downloadPlugin == null || TextUtils.isEmpty(group.downloadPlugin.downloadUrl)) {
                    manager.handleEvent(3);
                } else {
                    manager.handleEvent(10);
                }
            } else {
                manager.handleEvent(8, 105);
            }
        } else {
            if (installPackageParams.retryCount < 3 && installPackageParams.retryCount >= 0) {
                installPackageParams.retryCount++;
                manager.handleEvent(10);
            } else {
                manager.handleEvent(8, 105);
            }
        }
    }

    /**
     * Codes are passed on as given, so a call with no codes sends event 44 with an empty array.
     */
    private void notifyInstallFailed(final String packageName, int... errorCodes) {
        InstallManager.getInstance(context).getPluginInfo(packageName).handleEvent(44, errorCodes);
    }

    /**
     * Same as notifyInstallFailed but with event 3; used both for download errors and for the init
     * error path.
     */
    private void notifyDownloadFailed(final String packageName, int... errorCodes) {
        InstallManager.getInstance(context).getPluginInfo(packageName).handleEvent(3, errorCodes);
    }

    private void notifyInitFailed(String packageName) {
        InstallManager.getInstance(context).getPluginInfo(packageName).handleEvent(6);
    }

    /**
     * The record is returned even after it is cleared, so callers can still cancel the
     * DownloadManager task by its URL.
     */
    private PluginDownloadManager.DownloadInfo removeDownloadInfo(final String packageName) {
        PluginDownloadManager.DownloadInfo info = PluginDownloadManager.getInstance(context).getDownloadInfo(packageName);
        if (info != null) {
            PluginDownloadManager.getInstance(context).clearDownload(info);
        }
        return info;
    }

    /**
     * Resets in order: database entry, download record, then InstallManager's install state; the
     * returned record is the one read before it was cleared, or null if there was none.
     */
    private PluginDownloadManager.DownloadInfo resetPluginState(final String packageName) {
        PluginDBManager.getInstance(context).handleReset(packageName);
        PluginDownloadManager.DownloadInfo info = removeDownloadInfo(packageName);
        InstallManager.getInstance(context).resetInstall(packageName);
        return info;
    }

    /**
     * Saves checkNetState 3 with needRestart, hasDownload and autoPause all false, so if the flow
     * is restarted, executeInit finds priority 3 with neither flag set and calls startInstall
     * again. Then the database is marked, and event 10 is sent only when the group has a download
     * entry with a non-empty URL; otherwise install failure is reported with no codes.
     */
    private void startInstall(final String packageName) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "handleInstallStart: packageName=" + packageName);
        }
        InstallManager.InstallStateInfo stateInfo = new InstallManager.InstallStateInfo();
        stateInfo.packageName = packageName;
        stateInfo.checkNetState = 3;
        stateInfo.needRestart = false;
        stateInfo.hasDownload = false;
        stateInfo.autoPause = false;
        InstallManager.getInstance(context).saveInstallState(packageName, stateInfo);
        PluginDBManager.getInstance(context).handleInstallStart(packageName);
        PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(context, packageName);
        if (group.downloadPlugin == null) {
            if (BaseConfiger.isDebug()) {
                Log.d("PluginInstallAction", "handleInstallStart: db download plugin == null");
            }
            notifyInstallFailed(packageName);
        } else if (TextUtils.isEmpty(group.downloadPlugin.downloadUrl)) {
            if (BaseConfiger.isDebug()) {
                Log.d("PluginInstallAction", "handleInstallStart: no download url");
            }
            notifyInstallFailed(packageName);
        } else {
            InstallManager.getInstance(context).getPluginInfo(packageName).handleEvent(10);
        }
    }

    /**
     * Only the policy is changed; a later pause or error code -5 then chooses event 20 instead of
     * 21.
     */
    private void markAutoPause(String packageName) {
        InstallTaskState state = InstallManager.getInstance(context).getTaskState(packageName);
        state.autoPausePolicy = PauseType.AUTO_PAUSE_PLUGIN;
    }

    /**
     * Front installs retry at once; any other install type waits on the UI thread for the backoff
     * of the current retryCount, which retryDownload increments only when it runs. For example,
     * retryCount 1 waits 60000 ms and then moves to 2.
     */
    private void handleErrorOverRetry(final String packageName) {
        final InstallTaskState state = InstallManager.getInstance(context).getTaskState(packageName);
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "handleErrorOverRetry--" + packageName +
                    " download type : " + state.patchDownloadPolicy + "install type : " + state.silentInstallPolicy);
        }
        if (state.silentInstallPolicy == InstallType.FRONT_INSTALL_PLUGIN) {
            retryDownload(packageName, state);
        } else {
            CommonUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    retryDownload(packageName, state);
                }
            }, getDelayTime(state));
        }
    }

    /**
     * The action type comes from the manager's current installer. Type 1 restarts the flow through
     * onEvent(0) rather than handleEvent, types 2 and 5 send event 7, type 3 sends event 11, and
     * any other type is ignored.
     */
    public void sendExternalInstallAction(PluginInstallManager2 manager) {
        switch (ActionFactory.getActionType(manager.getInstaller())) {
            case 1: {
                if (BaseConfiger.isDebug()) {
                    Log.d("PluginInstallAction", "sendExternalInstallActionWithoutLock: init state!");
                }
                manager.onEvent(0);
                break;
            }
            case 2: {
                if (BaseConfiger.isDebug()) {
                    Log.d("PluginInstallAction", "sendExternalInstallActionWithoutLock: downloading state!");
                }
                manager.handleEvent(7);
                break;
            }
            case 3: {
                if (BaseConfiger.isDebug()) {
                    Log.d("PluginInstallAction", "sendExternalInstallActionWithoutLock: download pause state!");
                }
                manager.handleEvent(11);
                break;
            }
            case 5: {
                if (BaseConfiger.isDebug()) {
                    Log.d("PluginInstallAction", "sendExternalInstallActionWithoutLock: unknown state!");
                }
                manager.handleEvent(7);
                break;
            }
            default:
                //ignore
        }
    }


    /**
     * The state object is passed so the download manager can read its policies; the return code is
     * then turned into the next event by handleErrorCode.
     */
    public void executeStartDownload(String packageName) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "executeStartDownload: packageName=" + packageName);
        }
        InstallTaskState state = InstallManager.getInstance(context).getTaskState(packageName);
        int errorCode = PluginDownloadManager.getInstance(context).startDownload(packageName, state);
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "executeStartDownload: downloadPlugin result is " + errorCode);
        }
        handleErrorCode(packageName, errorCode);
    }


    /**
     * Acts only when the action type is 2, choosing event 20 for an auto-paused task and 21
     * otherwise, the same choice handleErrorCode makes for -5.
     */
    public void handleExternalPause(String packageName, PluginInstallManager2 manager) {
        switch (ActionFactory.getActionType(manager.getInstaller())) {
            case 2: {
                InstallTaskState paramState = InstallManager.getInstance(context).getTaskState(packageName);
                if (paramState.autoPausePolicy == PauseType.AUTO_PAUSE_PLUGIN) {
                    manager.handleEvent(20);
                } else {
                    manager.handleEvent(21);
                }
                break;
            }
            default:
                //ignore
        }
    }

    /**
     * When task state exists, a download statistic with its retry count and policies is recorded
     * before the failure is sent as event 3 with the given codes.
     */
    public void executeInitError(String packageName, int... errorCodes) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "executeInitError: packageName=" + packageName + "; parsedParams=" + buildStatusInfo(errorCodes));
        }
        InstallTaskState state = InstallManager.getInstance(context).getTaskState(packageName);
        if (state != null) {
            PluginStatisticManager.getInstance(context).addDownloadStatistic(
                    5, packageName,
                    "Download Fail Finally With Retry: " + state.retryCount + " | Download Type: "
                            + state.patchDownloadPolicy + " | Install Type: " + state.silentInstallPolicy
                            + " | Init Error!");
        }
        notifyDownloadFailed(packageName, errorCodes);
    }

    /**
     * Action types 2 and 3 both send event 2; every other type is ignored.
     */
    public void handleExternalStop(PluginInstallManager2 manager) {
        switch (ActionFactory.getActionType(manager.getInstaller())) {
            case 2:
            case 3: {
                manager.handleEvent(2);
                break;
            }
            default:
                //ignore
        }
    }

    /**
     * Closes the download timing and opens the install timing, then installs synchronously. Result
     * 1 sends nothing, -1 sends event 4, -6 sends event 1 and then falls into default for event
     * 43, and any other value sends 43. The default label placed before case 1 changes only the
     * fall-through order, not which label matches.
     */
    public void executeDownloadSuccess(String packageName) {
        PluginStatisticManager.getInstance(context).addSpeedStatisticWithExtra("end_part", "plugin_download", packageName);
        PluginStatisticManager.getInstance(context).addSpeedStatisticWithExtra("start_part", "plugin_install", packageName);
        InstallTaskState state = InstallManager.getInstance(context).getTaskState(packageName);
        PluginInstallManager2 manager = InstallManager.getInstance(context).getPluginInfo(packageName);
        int errorCode = PluginInstallProcessor.getInstance(context).install(packageName, state);
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "executeDownloadSuccess: install result is " + errorCode);
        }
        switch (errorCode) {
            case -1: {
                manager.handleEvent(4);
                break;
            }
            case -6: {
                manager.handleEvent(1);
                // falls through to default
            }
            default: {
                manager.handleEvent(43);
                break;
            }
            case 1: {
                break;
            }
        }
    }

    /**
     * Clears all state for the package, then reports callback status 2 with the first error code,
     * if any, as extra info.
     */
    public void executeErrorOver(String packageName, int... errorCodes) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "executeErrorOver: packageName=" + packageName + "; parsedParams=" + buildStatusInfo(errorCodes));
        }
        resetPluginState(packageName);
        InstallManager.getInstance(context).notifyCallbacks(packageName,
                2, buildStatusInfo(errorCodes));
        PluginStatisticManager.getInstance(context).addSpeedStatistic("cancel_flow", packageName);
    }

    /**
     * Same work as executeDownloadSuccess.
     */
    public void executeDownloadComplete(String packageName) {
        executeDownloadSuccess(packageName);
    }

    /**
     * Records statistic 22 for silent installs and 21 for any other type, then clears state and
     * reports status 2 the same way executeErrorOver does.
     */
    public void executeRetryExhausted(String packageName, int... errorCodes) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "executeErrorOver: packageName=" + packageName + "; parsedParams=" + buildStatusInfo(errorCodes));
        }
        InstallTaskState state = InstallManager.getInstance(context).getTaskState(packageName);
        if (state != null) {
            PluginStatisticManager.getInstance(context).addDownloadStatistic(
                    state.silentInstallPolicy == InstallType.SILENT_INSTALL_PLUGIN ?
                            22 : 21,
                    packageName,
                    "Download Fail Finally With Retry: " + state.retryCount + " | Download Type: "
                            + state.patchDownloadPolicy + " | Download Fail Reason : Retry Times is Maximum");
        }
        resetPluginState(packageName);
        InstallManager.getInstance(context).notifyCallbacks(packageName,
                2, buildStatusInfo(errorCodes));
        PluginStatisticManager.getInstance(context).addSpeedStatistic("cancel_flow", packageName);
    }

    /**
     * Only the patch part of the download record is cleared here. The record read beforehand is
     * still used for statistics: downloadType 2 sets fullDownload to true, and with no record it
     * stays false.
     */
    public void executeInstallSuccess(String packageName) {
        PluginDBManager.getInstance(context).handleInstalled(packageName);
        PluginDownloadManager.DownloadInfo downloadInfo = PluginDownloadManager.getInstance(context)
                .getDownloadInfo(packageName);
        if (downloadInfo != null) {
            PluginDownloadManager.getInstance(context).clearPatchDownload(downloadInfo);
        }
        InstallManager.getInstance(context).resetInstall(packageName);
        // Status 1 with no extra info reports success to the callbacks.
        InstallManager.getInstance(context).notifyCallbacks(packageName,
                1, null);
        boolean wifiNetwork = CommonUtils.isWifiNetworkConnected(context);
        boolean fullDownload = false;
        if (downloadInfo != null) {
            fullDownload = (downloadInfo.downloadType == 2);
        }
        PluginStatisticManager.getInstance(context).addSpeedStatisticWithExtra("end_part",
                "plugin_install", packageName);
        PluginStatisticManager.getInstance(context).addSpeedStatisticWithFlags("end_flow",
                packageName, wifiNetwork, fullDownload);
    }

    /**
     * Same backoff retry path as executeInstallRetry.
     */
    public void executeDownloadRetry(String packageName) {
        handleErrorOverRetry(packageName);
    }

    /**
     * Pauses the download and records the pause as automatic.
     */
    public void executeAutoPause(String packageName) {
        handleDownloadPause(packageName, PauseType.AUTO_PAUSE_PLUGIN);
    }

    /**
     * Same as executeStartDownload.
     */
    public void executeDownloadRequest(String packageName) {
        executeStartDownload(packageName);
    }

    /**
     * Pauses the download and records the pause as manual.
     */
    public void executeManualPause(String packageName) {
        handleDownloadPause(packageName, PauseType.MANUAL_PAUSE_PLUGIN);
    }

    public void executeInstallRetry(String packageName) {
        handleErrorOverRetry(packageName);
    }


    /**
     * Reports download failure as event 3 with no codes, the same as executeDownloadAbort.
     */
    public void executeDownloadError(String packageName) {
        notifyDownloadFailed(packageName);
    }

    public void executeDownloadAbort(String packageName) {
        notifyDownloadFailed(packageName);
    }

    /**
     * The restored flags choose the path: updating (saved needRestart) reports download failure,
     * an unlocked task (no saved download) reports init failure with event 6, and a locked task
     * retries with backoff. The log labels show how these fields map to the saved state.
     */
    public void executeInstallError(String packageName) {
        InstallTaskState paramState = InstallManager.getInstance(context).getTaskState(packageName);
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "executeInstallError: packageParams.needRestart=" + paramState.updating
                    + "packageParams.hasDownload=" + paramState.locked);
        }
        if (paramState.updating) {
            notifyDownloadFailed(packageName);
        } else if (!paramState.locked) {
            notifyInitFailed(packageName);
        } else {
            handleErrorOverRetry(packageName);
        }

    }

    public void executeFullDownload(String packageName) {
        InstallTaskState packageParams = InstallManager.getInstance(context).getTaskState(packageName);
        // The full-download policy is set before starting, so the download manager sees it and a
        // later retryDownload treats a failure as coming from a full download.
        packageParams.patchDownloadPolicy = DownloadType.FULL_DOWNLOAD_PLUGIN;
        PluginDownloadManager pluginDownloadManager = PluginDownloadManager.getInstance(context);
        int errorCode = pluginDownloadManager.startDownload(packageName, packageParams);
        handleErrorCode(packageName, errorCode);
    }

    /**
     * Priority 1 means a fresh start. A saved state whose package name matches is copied in first:
     * checkNetState to priority, needRestart to updating, hasDownload to locked. Since every save
     * in this class writes checkNetState 3, a match always moves the task to the priority 3
     * branch. A null task state, or any priority other than 1 or 3, does nothing.
     */
    public void executeInit(String packageName) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "executeInit: packageName=" + packageName);
        }
        PluginStatisticManager.getInstance(context).addSpeedStatistic("start_flow", packageName);
        PluginStatisticManager.getInstance(context).addSpeedStatisticWithExtra("start_part", "plugin_download", packageName);
        InstallTaskState packageParams = InstallManager.getInstance(context).getTaskState(packageName);
        if (packageParams != null) {
            if (packageParams.priority == 1) {
                InstallManager.InstallStateInfo installState
                        = InstallManager.getInstance(context).loadInstallState(packageName);
                if (installState != null && TextUtils.equals(installState.packageName, packageName)) {
                    packageParams.priority = installState.checkNetState;
                    packageParams.updating = installState.needRestart;
                    packageParams.locked = installState.hasDownload;
                }
            }
            if (packageParams.priority == 1) {
                long installVersion = PluginCache.getInstance(packageName).getInstallVersion(context);
                boolean isInstallBroken = PluginCache.getInstance(packageName).isInstallBroken(context);
                if (BaseConfiger.isDebug()) {
                    Log.d("PluginInstallAction", "executeInit: needVersion=" + packageParams.startTime
                            + ", installVersion=" + installVersion
                            + ", isInstallBroken=" + isInstallBroken);
                }
                // Uses the already installed copy only when it is not broken and its version
                // reaches a non-negative startTime; for example, startTime 7 with installed
                // version 9 gives event 5, while startTime -1 or version 6 goes to the network
                // check.
                if (!isInstallBroken && packageParams.startTime >= 0 && packageParams.startTime <= installVersion &&
                        MAPackageManager.getInstance(context).isPackageInstalled(packageName)) {
                    InstallManager.getInstance(context).getPluginInfo(packageName).handleEvent(5);
                } else {
                    handleCheckNet(packageName, packageParams);
                }
            } else if (packageParams.priority == 3) {
                if (BaseConfiger.isDebug()) {
                    Log.d("PluginInstallAction", "executeInit CheckNetStateDone: params needRestart="
                            + packageParams.updating + ", hasDownload=" + packageParams.locked);
                }
                // needRestart takes precedence and sends event 30; otherwise a finished download
                // sends 31; with neither flag set, the install starts again from the download.
                if (packageParams.updating) {
                    InstallManager.getInstance(context).getPluginInfo(packageName).handleEvent(30);
                } else if (packageParams.locked) {
                    InstallManager.getInstance(context).getPluginInfo(packageName).handleEvent(31);
                } else {
                    startInstall(packageName);
                }
            }
        }
    }

    /**
     * Records the cancel in both statistics, clears all state, and stops the running download by
     * URL when there was a record, before reporting status 4.
     */
    public void executeCancelInstall(String packageName) {
        PluginStatisticManager.getInstance(context).addDownloadStatistic(
                4, packageName, "Cancel Install!");
        PluginStatisticManager.getInstance(context).addInstallStatistic(
                4, packageName, "Cancel Install!");
        PluginDownloadManager.DownloadInfo downloadInfo = resetPluginState(packageName);
        if (downloadInfo != null) {
            DownloadManager.getInstance(context).cancelTask(downloadInfo.downloadUrl);
        }
        InstallManager.getInstance(context).notifyCallbacks(packageName,
                4, null);
        PluginStatisticManager.getInstance(context).addSpeedStatistic("cancel_flow", packageName);
    }

    /**
     * Reports status 1, as executeInstallSuccess does, but with status code 201 in the extra info
     * so listeners can tell it from a normal success.
     */
    public void executeInstallRejected(String packageName) {
        resetPluginState(packageName);
        PluginInstallCallback.ExtraInfo statusInfo = new PluginInstallCallback.ExtraInfo();
        statusInfo.statusCode = 201;
        InstallManager.getInstance(context).notifyCallbacks(packageName,
                1, statusInfo.toString());
        PluginStatisticManager.getInstance(context).addSpeedStatistic("cancel_flow", packageName);
    }

    /**
     * Saves hasDownload true at checkNetState 3 and resets only the task state, not the install.
     * If a later executeInit loads this record at priority 1, it sends event 31 instead of
     * downloading again.
     */
    public void executeHasDownloadOver(String packageName) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "executeHasDownloadOver: packageName=" + packageName);
        }
        InstallManager.InstallStateInfo stateInfo = new InstallManager.InstallStateInfo();
        stateInfo.packageName = packageName;
        stateInfo.checkNetState = 3;
        stateInfo.needRestart = false;
        stateInfo.hasDownload = true;
        stateInfo.autoPause = false;
        InstallManager.getInstance(context).saveInstallState(packageName, stateInfo);

        InstallManager.getInstance(context).resetTaskState(packageName);
        InstallManager.getInstance(context).notifyCallbacks(packageName,
                2, null);
        PluginStatisticManager.getInstance(context).addSpeedStatistic("cancel_flow", packageName);
    }

    public void executeFrontManualInstall(final String packageName) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "executeFrontManualInstall: packageName=" + packageName);
        }
        PluginDownloadManager.DownloadInfo downloadInfo = resetPluginState(packageName);
        if (downloadInfo != null) {
            DownloadManager.getInstance(context).cancelTask(downloadInfo.downloadUrl);
        }
        // Status 4 is delivered on a new thread, so its order relative to the onEvent(0) restart
        // below is not fixed.
        CommonUtils.newThread(new Runnable() {
            @Override
            public void run() {
                InstallManager.getInstance(context).notifyCallbacks(packageName,
                        4, null);
            }
        }, "executeFrontManualInstall");
        PluginStatisticManager.getInstance(context).addSpeedStatistic("cancel_flow", packageName);
        // The flow is restarted for the same package on the calling thread once its state has been
        // cleared.
        InstallManager.getInstance(context).getPluginInfo(packageName).onEvent(0);
    }

    /**
     * Saves needRestart and hasDownload as true without resetting any state, so a later
     * executeInit that loads this record sends event 30; listeners are told with status 3.
     */
    public void executeNeedRestart(String packageName) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallAction", "executeNeedRestart: packageName=" + packageName);
        }
        InstallManager.InstallStateInfo stateInfo = new InstallManager.InstallStateInfo();
        stateInfo.packageName = packageName;
        stateInfo.checkNetState = 3;
        stateInfo.needRestart = true;
        stateInfo.hasDownload = true;
        stateInfo.autoPause = false;
        InstallManager.getInstance(context).saveInstallState(packageName, stateInfo);

        PluginStatisticManager.getInstance(context).addInstallStatistic(3,
                packageName, "Plugin Need Restart!");
        InstallManager.getInstance(context).notifyCallbacks(packageName,
                3, null);
        PluginStatisticManager.getInstance(context).addSpeedStatistic("cancel_flow", packageName);
    }

}
