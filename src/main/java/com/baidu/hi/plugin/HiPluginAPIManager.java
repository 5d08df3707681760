/*
 * Wraps the plugin framework's install, query, listener and launch calls behind one lazily created
 * singleton, so the rest of the app talks only to this class. Nearly every public method first
 * checks apsAvailable(), which tests the Android API level, and then hands the call, with a debug
 * log, to the matching framework manager. When the check fails, a method does nothing: boolean
 * methods return false, lookups return null, and the callbacks passed in are never called. The
 * pause, cancel and four-argument uninstall methods, and the seven-argument invokePlugin, skip the
 * check and always delegate. The class keeps no state except the singleton.
 */
package com.baidu.hi.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.baidu.hi.plugin.utils.Utils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.megapp.install.IInstallCallBack;
import com.baidu.megapp.pm.MAPackageInfo;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.megapp.util.MegUtils;
import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.center.init.manager.PluginInitManager;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;
import com.baidu.searchbox.aps.center.install.api.PluginStateChangeListener;
import com.baidu.searchbox.aps.center.install.api.PluginUninstallCallback;
import com.baidu.searchbox.aps.center.net.manager.PluginNetManager;
import com.baidu.searchbox.aps.center.ui.center.PluginCenterActivity;
import com.baidu.searchbox.aps.center.ui.detail.PluginDetailActivity;
import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;
import com.baidu.searchbox.plugin.api.PluginInvoker;

/**
 * 插件库对外的管理接口
 */
public class HiPluginAPIManager {

    /**
     * Log tag for every LogUtil.APSD call in this class, so all plugin-facade traces can be
     * filtered together.
     */
    private final static String TAG = "HiPluginAPIManager";

    /**
     * volatile makes a thread that reads a non-null value here see a fully constructed instance,
     * which the unlocked first check in getInstance relies on.
     */
    private static volatile HiPluginAPIManager mInstance = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building an instance.
     */
    public static HiPluginAPIManager getInstance() {
        if (mInstance == null) {
            synchronized (HiPluginAPIManager.class) {
                if (mInstance == null) {
                    mInstance = new HiPluginAPIManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 插件库初始化
     *
     * @param context     上下文变量
     * @param versionDiff 宿主主APK版本号与当前的插件库初始化的主APK版本号的差值，大于0为宿主主APK版本新于ASP接入的主版本
     */
    public void init(final Context context, int versionDiff) {
        // Below the API level tested in apsAvailable the plugin framework is never initialised, so
        // every other gated method here stays a no-op too.
        if (apsAvailable()) {
            // The version difference is set before PluginManager.init runs, so the value is
            // already in place during initialisation; for example, a host two versions ahead of
            // the integrated one passes 2.
            PluginManager.setVersionDiff(versionDiff);
            PluginManager.init(context, true);
            PluginManager.setDebug(Utils.DEBUG);
            // Installs a SignatureVerify instance as the signature check used by the MegUtils
            // package code, right after the framework is initialised.
            MegUtils.setSignatureVerify(new SignatureVerify());
        }
    }

    /**
     * 初始化本地插件相关信息
     *
     * @param context  上下文变量
     * @param callback 初始化回调
     */
    public void doInit(Context context, PluginInitManager.InitCallback callback) {
        if (apsAvailable()) {
            LogUtil.APSD(TAG, "--- doInit ---");
            // Runs the local plugin initialisation synchronously on the calling thread; the
            // callback is handed straight to PluginInitManager.
            PluginInitManager.getInstance(context).doInit(callback);
        }
    }

    /**
     * 异步初始化本地插件相关信息
     *
     * @param context  上下文变量
     * @param callback 初始化回调
     */
    public void doInitAsync(final Context context, final PluginInitManager.InitCallback callback) {
        if (apsAvailable()) {
            // Runs the same initialisation as doInit on a new thread named init_local_plugin. Each
            // call starts its own thread, so two calls run two initialisations at the same time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.APSD(TAG, "--- doInitAsync ---");
                    PluginInitManager.getInstance(context).doInit(callback);
                }
            }, "init_local_plugin").start();
        }
    }

    /**
     * 接口开放给外部使用，用于触发插件信息的手动更新
     *
     * @param context
     */
    public void updateNetData(Context context) {
        if (apsAvailable()) {
            LogUtil.APSD(TAG, "--- updateNetData ---");
            // Starts a manual refresh of plugin data from the server; the outcome reaches the
            // listeners registered through addUpdateListener.
            PluginNetManager.getInstance(context).updateNetData();
        }
    }

    /**
     * 用于监听插件最新信息更新的Listener，插件数据从服务端产生更新到本地后触发onSuccess回调，检查更新失败触发onFailed回调
     *
     * @param context
     * @param listener
     */
    public void addUpdateListener(Context context, PluginNetManager.UpdateListener listener) {
        if (apsAvailable()) {
            LogUtil.APSD(TAG, "--- addUpdateListener ---");
            // PluginNetManager holds the listener until removeUpdateListener is called with the
            // same object; on an unsupported API level it is never registered.
            PluginNetManager.getInstance(context).addUpdateListener(listener);
        }
    }

    public void removeUpdateListener(Context context, PluginNetManager.UpdateListener listener) {
        if (apsAvailable()) {
            LogUtil.APSD(TAG, "--- removeUpdateListener ---");
            // Removing has no effect unless the same listener object was added earlier on a
            // supported API level.
            PluginNetManager.getInstance(context).removeUpdateListener(listener);
        }
    }

    /**
     * 启动插件中心列表acitivity
     *
     * @param context 上下文变量
     */
    public void startPluginCenterActivity(Context context) {
        if (apsAvailable()) {
            LogUtil.APSD(TAG, "--- startPluginCenterActivity ---");
            // Explicit intent with no extras; the center activity gets nothing from this method
            // beyond being started.
            Intent intent = new Intent(context, PluginCenterActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * 启动插件中心详情activity
     *
     * @param context 上下文变量
     */
    public void startPluginDetailActivity(Context context) {
        if (apsAvailable()) {
            LogUtil.APSD(TAG, "--- startPluginDetailActivity ---");
            // Started with no extras, so this method passes no package name to the detail
            // activity.
            Intent intent = new Intent(context, PluginDetailActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * 开始安装，带有安装状态回调
     *
     * @param context     上下文变量
     * @param packageName 待安装的packageName
     * @param callback    安装状态回调
     * @return 是否被接受, 点击时机不当会被拒绝
     */
    public boolean startInstall(Context context, String packageName, PluginInstallCallback callback) {
        // On an unsupported API level the caller gets false, the same answer as a request refused
        // for bad timing, and the callback never fires.
        if (!apsAvailable()) {
            return false;
        } else {
            LogUtil.APSD(TAG, "--- startInstall ---" + packageName);
            return PluginInstallManager.getInstance(context).startInstall(packageName, callback);
        }
    }

    /**
     * 开始安装，带有安装状态回调
     *
     * @param context     上下文变量
     * @param packageName 待安装的packageName
     * @param callback    安装状态回调
     * @return 是否被接受, 点击时机不当会被拒绝
     */
    public boolean startInstall(Context context, String packageName, boolean isManual, PluginInstallCallback callback) {
        if (!apsAvailable()) {
            return false;
        } else {
            LogUtil.APSD(TAG, "--- startInstall ---" + packageName + " isManual: " + isManual);
            // isManual is passed through unchanged to the framework; the log line records it next
            // to the package name.
            return PluginInstallManager.getInstance(context).startInstall(packageName, isManual, callback);
        }
    }

    /**
     * 获取对应的插件的packageInfo
     *
     * @param context     上下文变量
     * @param packageName 指插件包名
     * @return MAPackageInfo 插件信息
     */
    @Deprecated
    public MAPackageInfo getPackageInfo(Context context, String packageName) {
        // Returns null on an unsupported API level even if the plugin is installed, so callers
        // must null-check in both cases.
        if (!apsAvailable()) {
            return null;
        } else {
            LogUtil.APSD(TAG, "--- getPackageInfo ---");
            return MAPackageManager.getInstance(context).getPackageInfo(packageName);
        }
    }

    /**
     * 从本地导入插件APK，将插件APK放在Asset目录，之后再调用该函数
     *
     * @param context
     * @param packageName
     * @param callback
     */
    @Deprecated
    public void startInstallFromLocal(Context context, String packageName, IInstallCallBack callback) {
        if (apsAvailable()) {
            LogUtil.APSD(TAG, "--- startInstallFromLocal ---");
            // The package name selects the bundled APK that MAPackageManager installs; on an
            // unsupported API level nothing is installed and the callback is never called.
            MAPackageManager.getInstance(context).installBuildinApk(packageName, callback);
        }
    }

    /**
     * 从本地导入插件APK，将插件APK放在SD卡等有权限的目录下
     *
     * @param context
     * @param packageName
     * @param callback
     */
    @Deprecated
    public void startInstallFromLocal(Context context, String packageName, String apkPath, IInstallCallBack callback) {
        if (apsAvailable()) {
            LogUtil.APSD(TAG, "--- startInstallFromLocal ---");
            // MAPackageManager reads the APK from apkPath; the caller's path must be readable by
            // the app, and on an unsupported API level the callback never fires.
            MAPackageManager.getInstance(context).installApkFile(packageName, apkPath, callback);
        }
    }

    /**
     * 暂停安装
     *
     * @param context
     * @param packageName 待暂停安装的packageName
     * @return 是否被接受，点击时机不当会被拒绝
     */
    public boolean pauseInstall(Context context, String packageName) {
        // No apsAvailable() check: this calls PluginInstallManager directly on any API level.
        LogUtil.APSD(TAG, "--- pauseInstall ---" + packageName);
        return PluginInstallManager.getInstance(context).pauseInstall(packageName);
    }

    /**
     * 暂停安装
     *
     * @param context
     * @param packageName 待暂停安装的packageName
     * @return 是否被接受，点击时机不当会被拒绝
     */
    public boolean pauseInstall(Context context, String packageName, boolean isManual) {
        // Like the two-argument pauseInstall, this delegates with no API-level check and passes
        // isManual unchanged.
        LogUtil.APSD(TAG, "--- pauseInstall ---" + packageName + " isManual: " + isManual);
        return PluginInstallManager.getInstance(context).pauseInstall(packageName, isManual);
    }

    /**
     * 取消安装
     *
     * @param context
     * @param packageName
     * @return 是否被接受，点击时机不当会被拒绝
     */
    public boolean cancelInstall(Context context, String packageName) {
        // No apsAvailable() check; the framework's accept or reject result is returned as is.
        LogUtil.APSD(TAG, "--- cancelInstall ---" + packageName);
        return PluginInstallManager.getInstance(context).cancelInstall(packageName);
    }

    /**
     * 取消安装
     *
     * @param context
     * @param packageName
     * @return 是否被接受，点击时机不当会被拒绝
     */
    public boolean cancelInstall(Context context, String packageName, boolean isManual) {
        // Delegates with no API-level check and forwards isManual unchanged.
        LogUtil.APSD(TAG, "--- cancelInstall ---" + packageName + " isManual: " + isManual);
        return PluginInstallManager.getInstance(context).cancelInstall(packageName, isManual);
    }

    /**
     * 卸载
     *
     * @param context     上下文变量
     * @param packageName 待卸载的packageName
     * @param callback    卸载状态回调
     * @return 是否被接受，点击时机不当会被拒绝
     */
    public boolean uninstall(Context context, String packageName, PluginUninstallCallback callback) {
        // Returns false on an unsupported API level, and the uninstall callback is not called.
        if (!apsAvailable()) {
            return false;
        } else {
            LogUtil.APSD(TAG, "--- uninstall ---" + packageName);
            return PluginInstallManager.getInstance(context).uninstall(packageName, callback);
        }
    }

    /**
     * 卸载
     *
     * @param context  上下文变量
     * @param pkgName  待卸载的packageName
     * @param callback 卸载状态回调
     * @return 是否被接受，点击时机不当会被拒绝
     */
    public boolean uninstall(Context context, String pkgName, boolean isManual, PluginUninstallCallback callback) {
        // Unlike the three-argument uninstall, this overload has no apsAvailable() check and
        // always reaches PluginInstallManager.
        LogUtil.APSD(TAG, "--- uninstall ---" + pkgName + " isManual: " + isManual);
        return PluginInstallManager.getInstance(context).uninstall(pkgName, isManual, callback);
    }

    /**
     * 插件库对应packageName的状态监听
     *
     * @param context   上下文变量
     * @param packageName   待监听的packageName
     * @param stateChangeListener 待监听的监听器
     * @return
     */
    public boolean addStateChangeListener(Context context, String packageName, PluginStateChangeListener stateChangeListener) {
        // The listener is registered for this one package name only; false is returned on an
        // unsupported API level, otherwise whatever the framework reports.
        if (!apsAvailable()) {
            return false;
        } else {
            LogUtil.APSD(TAG, "--- addStateChangeListener ---" + packageName);
            return PluginInstallManager.getInstance(context).addStateChangeListener(packageName, stateChangeListener);
        }
    }

    /**
     * 去除插件库对应packageName的状态监听
     *
     * @param context   上下文变量
     * @param packageName   待去除监听的packageName
     * @param stateChangeListener 待去除的监听器
     * @return
     */
    public boolean removeStateChangeListener(Context context, String packageName, PluginStateChangeListener stateChangeListener) {
        if (!apsAvailable()) {
            return false;
        } else {
            // Removal needs the same package name and listener object that were used in
            // addStateChangeListener.
            LogUtil.APSD(TAG, "--- removeStateChangeListener ---" + packageName);
            return PluginInstallManager.getInstance(context).removeStateChangeListener(packageName, stateChangeListener);
        }
    }

    /**
     * 拉起插件
     *
     * @param context     上下文变量
     * @param srcPkg      宿主包名
     * @param dstPkg      插件包名
     * @param taskId      taskId
     * @param params      参数
     * @param callback    回调
     * @param preListener 前置监听
     */
    public void invokePlugin(final Context context, final String srcPkg, final String dstPkg, final String taskId, String params, InvokeCallback callback, InvokeListener[] preListener) {
        // This overload has no API-level check; srcPkg, dstPkg, taskId, params and the listeners
        // go to PluginInvoker exactly as given.
        LogUtil.APSD(TAG, "--- invokePlugin ---" + srcPkg);
        PluginInvoker.invokePlugin(context, srcPkg, dstPkg, taskId, params, callback, preListener);
    }

    /**
     * 拉取插件的api
     *
     * @param context     上下文变量
     * @param getPackage  需要拉取的插件
     * @param params      拉起插件时的params
     * @param taskId      拉起插件时的taskId
     * @param callerPkg   打开插件的宿主包名
     * @param loadCallback    插件网络检测完毕回调
     * @param invokeCallback 插件加载完毕回调
     * @param preListeners    插件监听回调各个时期的状态
     * @param flag    打开插件的缺省状态
     * @param extras  附加数据
     */
    public void invokePlugin(final Context context, final String getPackage, final String params, final String taskId, final String callerPkg,
                             PluginInvoker.LoadContextCallback loadCallback, InvokeCallback invokeCallback, InvokeListener[] preListeners, int flag, Object[] extras) {
        // On an unsupported API level nothing is invoked, and neither loadCallback nor
        // invokeCallback is ever called.
        if (apsAvailable()) {
            LogUtil.APSD(TAG, "--- invokePlugin ---" + getPackage + " " + params);
            PluginInvoker.invokePlugin(context, getPackage, params, taskId, callerPkg, loadCallback, invokeCallback, preListeners, flag, extras);
        }
    }

    /**
     * 获取插件的信息
     *
     * @param context
     * @param packageName 待获取信息的packageName
     * @return 插件对象
     */
    public Plugin getPluginInfo(final Context context, String packageName) {
        // Stays null on an unsupported API level, when the package has no group, or when the group
        // holds neither plugin.
        Plugin plugin = null;
        if (apsAvailable()) {
            LogUtil.APSD(TAG, "---getPluginInfo-- packageName" + packageName);
            // Looks up the package in the map returned by getAllPluginGroup; a package missing
            // from the map gives null here.
            PluginGroupManager.PluginGroup groupMap = PluginGroupManager.getAllPluginGroup(context).get(packageName);
            LogUtil.APSD(TAG, "---getPluginInfo-- groupMap" + groupMap);
            if (groupMap != null) {
                LogUtil.APSD(TAG, "---getPluginInfo-- installPlugin" + groupMap.installPlugin);
                // The installed plugin wins over the pending update. A group holding both returns
                // installPlugin; a group holding only updatePlugin returns that; a group holding
                // neither returns null.
                if (groupMap.installPlugin != null) {
                    plugin = groupMap.installPlugin;
                } else if (groupMap.updatePlugin != null) {
                    plugin = groupMap.updatePlugin;
                }
            }
            LogUtil.APSD(TAG, "---getPluginInfo-- plugin" + plugin);
        }
        return plugin;
    }

    /**
     * JELLY_BEAN is API level 16, so the gated methods run only on API 16 or higher.
     */
    private boolean apsAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
