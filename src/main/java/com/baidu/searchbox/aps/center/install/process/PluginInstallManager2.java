/*
 * Entry points for installing, pausing, cancelling and uninstalling plugins by package name, plus
 * registering state listeners. Install, pause, cancel and listener calls check their arguments and
 * forward to InstallDependenceManager; they return false only for an empty package name or a null
 * options or listener. uninstallPlugin chooses a path from whether the plugin is open and from its
 * cached install state, and may ask MAPackageManager to delete the package, which reports back
 * asynchronously. Every accepted uninstall ends in handleUninstalled2, except a delete callback
 * for a different package, which only reports code 2.
 */
package com.baidu.searchbox.aps.center.install.process;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.megapp.pm.IPackageDeleteObserver;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.searchbox.aps.base.manager.PluginStatisticManager;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.center.db.manager.PluginDBManager;
import com.baidu.searchbox.aps.center.init.manager.PluginSilentInstallManager;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallOptions;
import com.baidu.searchbox.aps.center.install.api.PluginStateChangeListener;
import com.baidu.searchbox.aps.center.install.api.PluginUninstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginUninstallOptions;
import com.baidu.searchbox.aps.center.install.dependence.InstallDependenceManager;
import com.baidu.searchbox.aps.center.install.dependence.InstallStateCache;
import com.baidu.searchbox.aps.center.install.type.PluginUninstallType;
import com.baidu.searchbox.aps.center.invoke.manager.PluginInvokeManager;

public final class PluginInstallManager2 {
    /**
     * Lazily created singleton; getInstance is synchronized, so only one instance is built, and
     * the context passed on later calls is ignored.
     */
    private static PluginInstallManager2 instance;
    private Context appContext;

    private PluginInstallManager2(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to a short-lived context such as an Activity.
        appContext = context.getApplicationContext();
    }

    public static synchronized PluginInstallManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new PluginInstallManager2(context);
        }
        return instance;
    }

    /**
     * Delivers errCode on whatever thread calls it, which may be the delete observer's thread. A
     * null callback or an empty name drops the result silently. This code uses 1 after
     * handleUninstalled2 and 2 when the observer names another package.
     */
    private void notifyUninstallResult(String packageName, final int errCode,
                                       final PluginUninstallCallback callback) {
        if (callback == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        callback.onResult(packageName, errCode);
    }

    /**
     * Finishes an uninstall in a fixed order: statistics, database, sticky-state replay, caller
     * callback, then silent-install caches. byDeletePackage is true only when megapp returned 1
     * for the same package. options must be non-null because uninstallType is read without a
     * check.
     */
    private void handleUninstalled2(final String packageName, final boolean byDeletePackage,
                                    final PluginUninstallOptions options,
                                    final PluginUninstallCallback callback) {
        // 统计用的卸载类型：1 手动卸载，3 清理卸载，2 其他
        int uninstallType = 2;
        // Example: MANUAL_UNINSTALL_PLUGIN records 1, CLEANUP_UNINSTALL_PLUGIN records 3, and any
        // other type keeps the default 2.
        if (options.uninstallType == PluginUninstallType.MANUAL_UNINSTALL_PLUGIN) {
            uninstallType = 1;
        } else if (options.uninstallType == PluginUninstallType.CLEANUP_UNINSTALL_PLUGIN) {
            uninstallType = 3;
        }
        //更新Statistic
        PluginStatisticManager.getInstance(appContext)
                .addUninstallStatistic(uninstallType, packageName);

        //标记为卸载状态
        PluginDBManager.getInstance(appContext).handleUninstalled(packageName,
                byDeletePackage);

        // Reads the sticky state, unlike the getState(packageName, false) call in uninstallPlugin.
        // Sticky states 0 to 3 are re-sent unchanged through notifyStateChanged, with false as the
        // last argument; any other value sends nothing.
        int lastInstallState = InstallStateCache.getInstance(appContext)
                .getStickyState(packageName);
        switch (lastInstallState) {
            case 0:
            case 1:
            case 2:
            case 3:
                InstallStateCache.getInstance(appContext).notifyStateChanged(
                        packageName, packageName, lastInstallState, false);
                break;
            default:
                break;
        }
        //这里回调一下结果，告诉调用者卸载成功了
        notifyUninstallResult(packageName, 1, callback);

        //通知SilentInstallManager进行相应卸载事件的处理
        if (options.uninstallType == PluginUninstallType.MANUAL_UNINSTALL_PLUGIN
                || options.uninstallType == PluginUninstallType.CLEANUP_UNINSTALL_PLUGIN) {
            // A cleanup uninstall passes both this check and the next, so it is saved in the
            // manual cache and the cleanup cache. A manual uninstall reaches only this one.
            PluginSilentInstallManager.getInstance(appContext).saveCacheManualUninstall(
                    packageName);
        }
        if (options.uninstallType == PluginUninstallType.CLEANUP_UNINSTALL_PLUGIN) {
            PluginSilentInstallManager.getInstance(appContext).saveCacheCleanupUninstall(
                    packageName);
        }

    }


    /**
     * 注册监听对应插件的业务状态的变化
     * Register the listener for changes in the status of the plugin
     * with the given package name.
     *
     * @param packageName
     * @param listener
     */
    public boolean registerStateListener(String packageName, final PluginStateChangeListener listener) {
        // Rejected calls register nothing; true only means the listener was handed to
        // InstallDependenceManager.
        if (TextUtils.isEmpty(packageName) || listener == null) {
            return false;
        }
        InstallDependenceManager.getInstance(appContext).addStateListener(packageName, listener);
        return true;
    }

    /**
     * 暂停插件的安装过程(已经开启)
     * <p>
     * Pause the plugin install process.
     *
     * @param packageName To pause the plugin of package name.
     * @param options     Install options
     */
    public boolean pauseInstall(String packageName, final PluginInstallOptions options) {
        if (TextUtils.isEmpty(packageName) || options == null) {
            if (BaseConfiger.isDebug()) {
                Log.d("InstallManager", "pauseInstall : parameters is empty or null.");
            }
            return false;
        }
        // Pausing forwards to stopInstall with the same options.
        InstallDependenceManager.getInstance(appContext).stopInstall(packageName, options);
        return true;
    }

    /**
     * 开始安装指定包名的插件。
     * <p>
     * Start to install the plugin with the given package name.
     *
     * @param packageName
     * @param options
     */
    public boolean startInstall(String packageName, final PluginInstallOptions options, final PluginInstallCallback installCallback) {
        if (TextUtils.isEmpty(packageName) || options == null) {
            if (BaseConfiger.isDebug()) {
                Log.d("InstallManager", "startInstall : parameters is empty or null.");
            }
            return false;
        }

        // installCallback is not checked and may be null when forwarded.
        InstallDependenceManager.getInstance(appContext).install(packageName, options, installCallback);
        return true;
    }

    /**
     * 卸载插件
     * <p>
     * Uninstalling the plugin.
     *
     * @param packageName     Uninstall plug-in package name.
     * @param options         uninstall configuration.
     * @param uninstallResult uninstall result callback.
     * @return True:  Have the uninstallation process start correctly,and
     * then waiting for the final call back uninstallResult.<br>
     * False: the package name is empty.
     */
    public boolean uninstallPlugin(final String packageName, final PluginUninstallOptions options,
                                   final PluginUninstallCallback uninstallResult) {
        // A true return means the uninstall was accepted. On the delete path the callback can fire
        // later, after this method has returned.
        if (BaseConfiger.isDebug()) {
            Log.d("InstallManager", "uninstallPlugin: packageName=" + packageName);
        }
        if (TextUtils.isEmpty(packageName)) {
            if (BaseConfiger.isDebug()) {
                Log.d("InstallManager", "uninstallPlugin: packageName is empty");
            }
            return false;
        }
        //如果要卸载的插件处于打开状态，则不删除安装包，只更改卸载状态
        if (PluginInvokeManager.getInstance(appContext).hasOpen(packageName)) {
            // An open plugin keeps its package files: no delete is requested and byDeletePackage
            // is false, yet the caller still receives code 1.
            handleUninstalled2(packageName, false, options, uninstallResult);
            return true;
        }
        //根据安装状态决定是否通知megapp删除该插件
        int lastInstallState = InstallStateCache.getInstance(appContext).getState(packageName, false);
        // Only cached states 2 and 3 ask megapp to delete the package. Any other state is finished
        // at once with byDeletePackage false.
        switch (lastInstallState) {
            case 2:
            case 3:
                //回调megapp接口对插件进行卸载
                MAPackageManager.getInstance(appContext)
                        .deletePackage(packageName, new IPackageDeleteObserver() {
                            @Override
                            public void packageDeleted(String deletedPackageName,
                                                       int returnCode) {
                                // A delete report for a different package returns code 2 and skips
                                // handleUninstalled2, so the database, statistics and caches stay
                                // unchanged.
                                if (!TextUtils.equals(deletedPackageName, packageName)) {
                                    notifyUninstallResult(packageName, 2, uninstallResult);
                                    return;
                                }
                                //可能返回failed
                                switch (returnCode) {
                                    // returnCode 1 records the package as deleted. Any other code
                                    // still marks the plugin uninstalled, with byDeletePackage
                                    // false, and the callback still gets 1.
                                    case 1:
                                        handleUninstalled2(packageName, true, options, uninstallResult);
                                        break;
                                    default:
                                        handleUninstalled2(packageName, false, options, uninstallResult);
                                        break;
                                }
                            }
                        });
                // Returns before the observer has run.
                return true;
            default:
                handleUninstalled2(packageName, false, options, uninstallResult);
                return true;
        }
    }

    /**
     * Unregister the plugin corresponding to the business status change listener,
     *
     * @param packageName
     * @param listener
     */
    public boolean unregisterStateListener(String packageName, final PluginStateChangeListener listener) {
        if (TextUtils.isEmpty(packageName) || listener == null) {
            return false;
        }
        // Returns true once the removal is forwarded, whether or not the listener was registered.
        InstallDependenceManager.getInstance(appContext).removeStateListener(packageName, listener);
        return true;
    }

    /**
     * 取消已经开启的安装过程
     *
     * @param packageName
     * @param options
     */
    public boolean cancelInstall(String packageName, final PluginInstallOptions options) {
        if (TextUtils.isEmpty(packageName) || options == null) {
            if (BaseConfiger.isDebug()) {
                Log.d("InstallManager", "cancelInstall : parameters is empty or null.");
            }
            return false;
        }
        // Requires non-null options, like pauseInstall and startInstall.
        InstallDependenceManager.getInstance(appContext).cancelInstall(packageName, options);
        return true;
    }
}
