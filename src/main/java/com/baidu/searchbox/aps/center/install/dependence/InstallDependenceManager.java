/*
 * Installs a plugin after first installing the plugins it depends on. install records the caller's
 * callback and loads the package's dependence list from PluginCache once. It then installs the
 * selected dependence, or the package itself once no dependences remain, through
 * PluginStateController. A per-package OptionCallback gets each result: a successful dependence
 * result drops that dependence and runs installWithDependences again, while any other result
 * refreshes state, goes to the caller's callbacks and clears the package's entries. A per-package
 * InstallListener turns InstallManager events into state codes and progress in InstallStateCache,
 * keyed by the top-level package even when a dependence sends them.
 */
package com.baidu.searchbox.aps.center.install.dependence;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.base.manager.PluginStatisticManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;
import com.baidu.searchbox.aps.center.install.api.PluginInstallOptions;
import com.baidu.searchbox.aps.center.install.api.PluginStateChangeListener;
import com.baidu.searchbox.aps.center.install.manager.InstallManager;
import com.baidu.searchbox.aps.center.install.process.InstallListener;
import com.baidu.searchbox.aps.center.install.process.PluginStateController;
import com.baidu.searchbox.aps.center.install.type.InstallType;
import com.baidu.searchbox.aps.center.install.type.PauseType;
import com.baidu.searchbox.aps.center.install.type.ResumeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton; the per-package maps below are read and written under this instance's
 * monitor.
 */
public final class InstallDependenceManager {

    private Context appContext;
    private static InstallDependenceManager instance;
    //插件(packageName) - 依赖信息(DependenceInfo)
    private Map<String, List<PluginCache.DependenceInfo>> dependenceMap;
    //插件(packageName) - 指定依赖信息(DependenceInfo)
    private Map<String, PluginCache.DependenceInfo> selectedDependences;
    /**
     * Caller callbacks per top-level package, added by addCallback and taken out all at once by
     * notifyInstallResult.
     */
    private Map<String, List<PluginInstallCallback>> installCallbacks;
    /**
     * One OptionCallback per top-level package, reused for every dependence step and the final
     * install of that package.
     */
    private Map<String, OptionCallback> resultCallbacks;
    /**
     * Listener cached per top-level package so the same instance that was added to InstallManager
     * can later be removed in onResult.
     */
    private Map<String, InstallListener> dependenceListeners;
    /**
     * Front or background install type per package; a package with no entry counts as background
     * in isBackgroundInstall.
     */
    private Map<String, InstallType> installStates;

    private InstallDependenceManager(Context context) {
        // Keeping the application context means the singleton does not hold on to a caller's
        // Activity or Service.
        this.appContext = context.getApplicationContext();
        this.dependenceMap = new HashMap<>();
        this.selectedDependences = new HashMap<>();
        this.installCallbacks = new HashMap<>();
        this.resultCallbacks = new HashMap<>();
        this.dependenceListeners = new HashMap<>();
        this.installStates = new HashMap<>();
    }

    /**
     * Only the first call's context is used to build the instance; later contexts are ignored.
     */
    public static synchronized InstallDependenceManager getInstance(Context context) {

        if (instance == null) {
            instance = new InstallDependenceManager(context);
        }

        return instance;
    }

    public void addStateListener(String packageName, PluginStateChangeListener listener) {
        InstallStateCache.getInstance(appContext).addListener(packageName, listener);
    }

    /**
     * Recomputes the code from stored plugin versions and publishes it with the package as both
     * source and target. Because sticky is false, a code above 3 goes to both cached maps, while 0
     * to 3 clear them.
     */
    private void refreshState(String packageName) {
        int state = InstallStateCache.getInstance(appContext).computeState(packageName);
        InstallStateCache.getInstance(appContext).setState(packageName, state, false);
        InstallStateCache.getInstance(appContext).notifyStateChanged(packageName, packageName,
                state, false);
    }

    /**
     * Ignores an empty name or null callback and skips a callback already registered by identity,
     * so one instance is called at most once per result.
     */
    private synchronized void addCallback(String packageName, PluginInstallCallback callback) {
        if (TextUtils.isEmpty(packageName) || callback == null) {
            return;
        }

        List<PluginInstallCallback> callbackList;

        if (installCallbacks.containsKey(packageName)) {
            callbackList = installCallbacks.get(packageName);
        } else {
            callbackList = new ArrayList<>();
            installCallbacks.put(packageName, callbackList);
        }

        for (PluginInstallCallback cb : callbackList) {
            if (cb == callback) {
                return;
            }
        }

        callbackList.add(callback);
    }

    /**
     * Only changes a package that already has an entry. Switching to front also copies its
     * transient code into the sticky map through restoreState.
     */
    private synchronized void setInstallState(String packageName, InstallType installState) {
        if (!TextUtils.isEmpty(packageName) && installState != null
                && installStates.containsKey(packageName)) {
            installStates.put(packageName, installState);
            if (installState == InstallType.FRONT_INSTALL_PLUGIN) {
                InstallStateCache.getInstance(appContext).restoreState(packageName);
            }
        }
    }

    /**
     * Runs when a network check starts: code 23 if the top-level package has an installed version,
     * else 13, sent to the package's listeners with the reporting package as target.
     */
    private void notifyInstallState(String packageName, String sourcePackage) {
        boolean installed = PluginCache.getInstance(packageName).getInstallVersion(appContext) >= 0;
        boolean bg = isBackgroundInstall(packageName);
        int stateCode = installed ? 23 : 13;
        InstallStateCache.getInstance(appContext).setState(packageName, stateCode, bg);
        InstallStateCache.getInstance(appContext).notifyStateChanged(packageName, sourcePackage,
                stateCode, bg);
    }

    /**
     * actionType comes from onStateChangeBefore. Example: actionType 4 with no installed version
     * gives 11, which is stored, sent, and then the stored progress is dropped. Type 1 only drops
     * progress, 2 also records a download-start statistic, and other values do nothing. installed
     * is checked on the top-level package, not on sourcePackage.
     */
    private void handleInstallAction(String packageName, String sourcePackage, int actionType) {
        boolean bg;
        boolean bNeedDeleteProgress = false;
        boolean installed = PluginCache.getInstance(packageName).getInstallVersion(appContext)
                >= 0;
        bg = isBackgroundInstall(packageName);
        int stateCode;
        InstallStateCache stateCache = InstallStateCache.getInstance(appContext);
        // state codes: 2x when the plugin is already installed, 1x when it is not
        switch (actionType) {
            case 1:
                bNeedDeleteProgress = true;
                break;
            case 2:
                PluginStatisticManager.getInstance(appContext).addDownloadStartStatistic(
                        bg ? 2 : 1, sourcePackage);
                stateCode = installed ? 20 : 10;
                stateCache.setState(packageName, stateCode, bg);
                stateCache.notifyStateChanged(packageName, sourcePackage, stateCode, bg);
                break;
            case 3:
                stateCode = installed ? 22 : 12;
                stateCache.setState(packageName, stateCode, bg);
                stateCache.notifyStateChanged(packageName, sourcePackage, stateCode, bg);
                break;
            case 4:
                bNeedDeleteProgress = true;
                stateCode = installed ? 21 : 11;
                stateCache.setState(packageName, stateCode, bg);
                stateCache.notifyStateChanged(packageName, sourcePackage, stateCode, bg);
                break;
            case 5:
                bNeedDeleteProgress = true;
                stateCode = installed ? 24 : 14;
                stateCache.setState(packageName, stateCode, bg);
                stateCache.notifyStateChanged(packageName, sourcePackage, stateCode, bg);
                break;
        }    // switch

        if (bNeedDeleteProgress) {
            stateCache.removeDownloadProgress(packageName);
        }
    }

    /**
     * Stores and broadcasts progress. updateDownloadProgress only stores it; onProgress uses this
     * method and onDownloadUpdate uses that one.
     */
    private void notifyDownloadProgress(String packageName, String sourcePackage, int current,
                                        int total, int speed) {
        boolean bg = isBackgroundInstall(packageName);

        PluginInstallManager.DownloadProgressData data = new PluginInstallManager.DownloadProgressData();
        data.packageName = sourcePackage;
        data.currentBytes = current;
        data.totalBytes = total;
        data.speed = speed;

        InstallStateCache.getInstance(appContext).setDownloadProgress(packageName, data);
        InstallStateCache.getInstance(appContext).notifyDownloadUpdate(packageName, sourcePackage,
                data, bg);
    }

    /**
     * The list is removed under the lock and run outside it, so each registered callback gets one
     * result and may call back into this class without a held monitor.
     */
    private void notifyInstallResult(final String packageName, final String sourcePackage,
                                     final int code, final String msg) {
        List<PluginInstallCallback> callbackList = null;

        synchronized (this) {
            if (installCallbacks.containsKey(packageName)) {
                callbackList = installCallbacks.remove(packageName);
            }
        }

        if (callbackList != null) {
            for (PluginInstallCallback cb : callbackList) {
                cb.onResult(sourcePackage, code, msg);
            }
        }
    }

    /**
     * The anonymous listener closes over the top-level packageName, so events from any dependence
     * it is attached to are reported under that package.
     */
    private synchronized InstallListener getDependenceListener(final String packageName) {
        InstallListener listener;

        if (dependenceListeners.containsKey(packageName)) {
            listener = dependenceListeners.get(packageName);
        } else {
            listener = new InstallListener() {
                @Override
                public void onDownloadUpdate(String sourcePackage, int current, int total,
                                             int speed) {
                    updateDownloadProgress(packageName, sourcePackage, current, total, speed);
                }

                @Override
                public void onCheckNetStart(String sourcePackage) {
                    if (BaseConfiger.isDebug()) {
                        Log.d("PluginInstallDependenceManager", "getDependenceListener " +
                                "onCheckNetStart: packageName=" + sourcePackage);
                    }
                    notifyInstallState(packageName, sourcePackage);
                }

                @Override
                public void onStateChangeBefore(String sourcePackage, int toStateCode) {
                    if (BaseConfiger.isDebug()) {
                        Log.d("PluginInstallDependenceManager", "getDependenceListener " +
                                "onStateChangeBefore: packageName=" + sourcePackage +
                                ", toStateCode=" + toStateCode);
                    }
                    handleInstallAction(packageName, sourcePackage, toStateCode);
                }

                @Override
                public void onProgress(String sourcePackage, int current, int total, int speed) {
                    notifyDownloadProgress(packageName, sourcePackage, current, total, speed);
                }
            };

            dependenceListeners.put(packageName, listener);
        }

        return listener;
    }

    /**
     * A null state counts as background, so only an explicit FRONT_INSTALL_PLUGIN entry makes
     * listeners flagged hidden receive events.
     */
    private boolean isBackgroundInstall(String packageName) {
        return getInstallState(packageName) != InstallType.FRONT_INSTALL_PLUGIN;
    }

    /**
     * Unlike setInstallState, this adds the entry even when none exists.
     */
    private synchronized void putInstallState(String packageName, InstallType installState) {
        if (!TextUtils.isEmpty(packageName) && installState != null) {
            installStates.put(packageName, installState);
        }
    }

    private void updateDownloadProgress(String packageName, String sourcePackage, int current,
                                         int total, int speed) {
        PluginInstallManager.DownloadProgressData data = new PluginInstallManager.DownloadProgressData();
        data.packageName = sourcePackage;
        data.currentBytes = current;
        data.totalBytes = total;
        data.speed = speed;
        InstallStateCache.getInstance(appContext).setDownloadProgress(packageName, data);
    }

    private synchronized void removeInstallState(String packageName) {
        if (!TextUtils.isEmpty(packageName) && installStates.containsKey(packageName)) {
            installStates.remove(packageName);
        }
    }

    /**
     * Picks the first remaining dependence unless one is already selected, and remembers it so
     * repeated calls target the same package. Example: with dependences [A, B], A is installed
     * first; A's success removes it and clears the selection, the next call picks B, and with the
     * list empty the package itself is installed. The option is copied so that setting
     * requiredVersion leaves the caller's option untouched.
     */
    private void installWithDependences(final String packageName, PluginInstallOptions option) {
        List<PluginCache.DependenceInfo> dependences;
        PluginCache.DependenceInfo selectedDependence = null;
        String selectedPackage;
        PluginInstallOptions dependenceOption;

        synchronized (this) {
            dependences = dependenceMap.get(packageName);
        }

        if (dependences != null && dependences.size() > 0) {
            synchronized (this) {
                if (selectedDependences.containsKey(packageName)) {
                    selectedDependence = selectedDependences.get(packageName);
                } else {
                    selectedDependence = dependences.get(0);
                    selectedDependences.put(packageName, selectedDependence);
                }
            }

            selectedPackage = selectedDependence.packageName;
            // The copy carries the dependence's requiredVersion, while the result callback is
            // still built from the caller's option for the top-level package.
            dependenceOption = new PluginInstallOptions(option);
            dependenceOption.requiredVersion = selectedDependence.requiredVersion;
            OptionCallback resultCallback = getResultCallback(packageName, option);
            InstallListener installListener = getDependenceListener(packageName);
            InstallManager.getInstance(appContext).addListener(selectedPackage, installListener);
            PluginStateController.getInstance(appContext).startInstall(selectedPackage,
                    dependenceOption, resultCallback);
        } else {
            startInstall(packageName, option);
        }
    }

    /**
     * Returns null for an empty name or an unknown package; isBackgroundInstall treats that null
     * as background.
     */
    private synchronized InstallType getInstallState(String packageName) {

        if (TextUtils.isEmpty(packageName) || !installStates.containsKey(packageName)) {
            return null;
        }

        return installStates.get(packageName);
    }

    /**
     * option must not be null, since its installType is read without a check. The first call for a
     * package creates its dependence list, and calls made while that entry exists only raise the
     * install type to front. The entry lasts until a final result or a cancel or stop removes it.
     */
    public void install(String packageName, PluginInstallOptions option,
                        PluginInstallCallback callback) {

        synchronized (this) {

            if (callback != null) {
                addCallback(packageName, callback);
            }

            if (dependenceMap.containsKey(packageName)) {

                // A repeated request can raise a background install to front, but never lower a
                // front one.
                if (option.installType == InstallType.FRONT_INSTALL_PLUGIN) {
                    setInstallState(packageName, option.installType);
                }

            } else {
                List<PluginCache.DependenceInfo> dependences;

                // The list is stored even when PluginCache returns null, so a later call finds the
                // entry and does not load it again.
                dependences = new ArrayList<>();
                dependenceMap.put(packageName, dependences);

                // The first request sets the type; afterwards only a front request replaces it.
                if (getInstallState(packageName) == null) {
                    putInstallState(packageName, option.installType);
                } else if (option.installType == InstallType.FRONT_INSTALL_PLUGIN) {
                    setInstallState(packageName, option.installType);
                }

                List<PluginCache.DependenceInfo> dependenceList
                        = PluginCache.getInstance(packageName).getDependence(appContext);
                if (dependenceList != null) {
                    for (PluginCache.DependenceInfo dependence : dependenceList) {
                        dependences.add(dependence);
                    }
                }
            }

        }

        boolean hasDependences;

        // The branch is chosen from the list as stored now, under the lock, rather than from the
        // first block's locals.
        synchronized (this) {
            List<PluginCache.DependenceInfo> dependences = dependenceMap.get(packageName);
            hasDependences = dependences != null && dependences.size() > 0;
        }

        if (hasDependences) {
            installWithDependences(packageName, option);
        } else {
            startInstall(packageName, option);
        }
    }

    /**
     * Installs the package itself, registering the same cached listener and result callback that
     * the dependence steps use.
     */
    private void startInstall(final String packageName, PluginInstallOptions option) {
        if (BaseConfiger.isDebug()) {
            Log.d("PluginInstallDependenceManager", "handleStartInstall: packageName=" + packageName
                    + ", option=" + option.toString());
        }
        OptionCallback resultCallback = getResultCallback(packageName, option);
        InstallListener installListener = getDependenceListener(packageName);
        InstallManager.getInstance(appContext).addListener(packageName, installListener);
        PluginStateController.getInstance(appContext).startInstall(packageName, option,
                resultCallback);
    }

    /**
     * Later requests for the same package merge their option into the existing callback instead of
     * replacing it, so a front or manual-resume request carries through to the next dependence
     * step.
     */
    private synchronized OptionCallback getResultCallback(final String packageName,
                                                          PluginInstallOptions option) {
        OptionCallback resultCallback = resultCallbacks.get(packageName);

        if (resultCallback != null) {
            resultCallback.mergeOption(option);
        } else {
            resultCallback = new OptionCallback(option) {
                @Override
                public void onResult(String sourcePackage, int code, String msg) {
                    InstallListener dependenceListener = getDependenceListener(packageName);
                    InstallManager.getInstance(appContext).removeListener(sourcePackage,
                            dependenceListener);
                    // a dependence finished successfully: drop it and continue with the next one
                    if (!TextUtils.equals(packageName, sourcePackage)
                            && code == 1) {
                        synchronized (InstallDependenceManager.this) {
                            List<PluginCache.DependenceInfo> dependences
                                    = dependenceMap.get(packageName);
                            // A cancel or stop has already removed the list, so the chain ends
                            // here without starting another step.
                            if (dependences == null) {
                                return;
                            }
                            int removeIndex = -1;

                            for (int i = 0; i < dependences.size(); ++i) {
                                PluginCache.DependenceInfo dependence = dependences.get(i);

                                if (dependence != null && TextUtils.equals(dependence.packageName,
                                        sourcePackage)) {
                                    removeIndex = i;
                                    break;
                                }
                            }

                            if (removeIndex >= 0) {
                                dependences.remove(removeIndex);
                            }
                            // Clearing the selection makes the next installWithDependences pick
                            // index 0 of the remaining list.
                            selectedDependences.remove(packageName);
                        }

                        // getOption returns the option as merged by any later install calls.
                        installWithDependences(packageName, getOption());
                    } else {
                        // Reached when the package itself finished, or when a dependence returned
                        // a code other than 1. Example: dependence A fails, so callers get A's
                        // code with A as sourcePackage and the top-level package is not installed.
                        refreshState(packageName);
                        notifyInstallResult(packageName, sourcePackage, code, msg);
                        synchronized (InstallDependenceManager.this) {
                            // Dropping every entry makes the next install call start over,
                            // reloading dependences and building a new callback.
                            removeInstallState(packageName);
                            dependenceMap.remove(packageName);
                            selectedDependences.remove(packageName);
                            resultCallbacks.remove(packageName);
                        }
                    }
                }
            };

            resultCallbacks.put(packageName, resultCallback);
        }

        return resultCallback;
    }

    public void removeStateListener(String packageName, PluginStateChangeListener listener) {
        InstallStateCache.getInstance(appContext).removeListener(packageName, listener);
    }

    /**
     * Copies and removes the remaining dependences under the lock, then cancels each one and the
     * package outside it. With the list gone, a success result still pending for a dependence ends
     * at the null check in onResult instead of starting the next step.
     */
    public void cancelInstall(String packageName, PluginInstallOptions option) {
        List<PluginCache.DependenceInfo> dependences = new ArrayList<>();

        synchronized (this) {
            if (option.installType == InstallType.FRONT_INSTALL_PLUGIN) {
                setInstallState(packageName, option.installType);
            }

            if (dependenceMap != null && dependenceMap.containsKey(packageName)) {
                List<PluginCache.DependenceInfo> tmp = dependenceMap.remove(packageName);
                for (PluginCache.DependenceInfo tdp : tmp) {
                    dependences.add(tdp);
                }
            }

            if (selectedDependences != null && selectedDependences.containsKey(packageName)) {
                selectedDependences.remove(packageName);
            }

        }

        for (PluginCache.DependenceInfo dependence : dependences) {
            PluginStateController.getInstance(appContext).cancelInstall(dependence.packageName,
                    option, null);
        }

        PluginStateController.getInstance(appContext).cancelInstall(packageName, option, null);
    }

    /**
     * Same sequence as cancelInstall but pauses instead; a manual pause also marks the package as
     * front, as a front install does.
     */
    public void stopInstall(String packageName, PluginInstallOptions option) {
        List<PluginCache.DependenceInfo> dependences = new ArrayList<>();

        synchronized (this) {
            if (option.installType == InstallType.FRONT_INSTALL_PLUGIN
                    || option.pauseType == PauseType.MANUAL_PAUSE_PLUGIN) {
                setInstallState(packageName, InstallType.FRONT_INSTALL_PLUGIN);
            }

            if (dependenceMap != null && dependenceMap.containsKey(packageName)) {
                List<PluginCache.DependenceInfo> tmp = dependenceMap.remove(packageName);
                for (PluginCache.DependenceInfo tdp : tmp) {
                    dependences.add(tdp);
                }
            }

            if (selectedDependences != null && selectedDependences.containsKey(packageName)) {
                selectedDependences.remove(packageName);
            }
        }

        for (PluginCache.DependenceInfo dependence : dependences) {
            PluginStateController.getInstance(appContext).pauseInstall(dependence.packageName,
                    option, null);
        }

        PluginStateController.getInstance(appContext).pauseInstall(packageName, option, null);
    }

    /**
     * Holds one option that mergeOption changes in place. Merging only raises installType to front
     * and resumeType to manual, never lowers them, and skips null or the same instance.
     */
    public static abstract class OptionCallback implements PluginInstallCallback {
        private PluginInstallOptions option;

        public OptionCallback(PluginInstallOptions option) {
            this.option = option;
        }

        public PluginInstallOptions getOption() {
            return option;
        }

        public void mergeOption(PluginInstallOptions tmpOption) {
            if (tmpOption != null && option != tmpOption) {
                if (tmpOption.installType == InstallType.FRONT_INSTALL_PLUGIN) {
                    option.installType = tmpOption.installType;
                }
                if (tmpOption.resumeType == ResumeType.MANUAL_RESUME_PLUGIN) {
                    option.resumeType = tmpOption.resumeType;
                }
            }
        }
    }

}    // end of class definition
