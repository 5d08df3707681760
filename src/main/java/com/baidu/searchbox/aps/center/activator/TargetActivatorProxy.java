/*
 * Gates plugin loads behind an installed-and-openable check. When the check fails, it chooses
 * among a host fallback, an immediate install, an install confirmation, a force-update dialog or a
 * disabled dialog. The load entry points call checkAndHandleBeforeLoad, which runs checkOpenable
 * and, on any code other than 1, handleOpenFailed; only a 0 result lets them hand off to
 * TargetActivator. Installs go through doInstallImmediatly, which registers one shared result
 * wrapper per package and passes its result to every caller callback queued for that package.
 * Static sets and maps, guarded by the class lock, keep one install dialog, restart dialog and
 * install toast per package at a time, and throttle background install checks to once an hour.
 */
package com.baidu.searchbox.aps.center.activator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.baidu.megapp.api.ILoadingViewCreator;
import com.baidu.megapp.api.INewGetClassLoaderCallback;
import com.baidu.megapp.api.INewGetContextCallBack;
import com.baidu.megapp.api.INewTargetLoadedCallBack;
import com.baidu.megapp.api.TargetActivator;
import com.baidu.megapp.ProxyEnvironment;
import com.baidu.megapp.pm.MAPackageManager;
import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.ui.PluginActivityDialog;
import com.baidu.searchbox.aps.base.ui.PluginLoadingView;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;
import com.baidu.searchbox.aps.base.utils.CommonUtils;
import com.baidu.searchbox.aps.base.utils.ResourceUtils;
import com.baidu.searchbox.aps.center.restart.PluginRestartController;
import com.baidu.searchbox.aps.center.callback.CenterCallbackController;
import com.baidu.searchbox.aps.center.callback.TargetActivatorCallback;
import com.baidu.searchbox.aps.center.init.manager.PluginInitManager;
import com.baidu.searchbox.aps.center.init.manager.PluginSilentInstallManager;
import com.baidu.searchbox.aps.center.install.api.PluginInstallCallback;
import com.baidu.searchbox.aps.center.install.api.PluginInstallManager;
import com.baidu.searchbox.aps.center.install.dependence.InstallStateCache;
import com.baidu.searchbox.aps.center.invoke.manager.PluginInvokeManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 打开插件功能调用代理，整合TargetActivator部分的API。
 */
public final class TargetActivatorProxy {
    private static final String TAG = "TargetActivatorProxy";


    /**
     * Packages with a restart dialog currently shown. doRestart adds the entry and the dialog's
     * dismiss listener removes it, so repeated restart requests for one package open a single
     * dialog.
     */
    private static Set<String> sHasRestartDialogSet = new HashSet<String>();
    /**
     * Packages whose install toast has been shown and whose install result has not yet arrived.
     * The shared result wrapper clears the entry, so a second install attempt in the meantime
     * shows no second toast.
     */
    private static Set<String> sHasInstallToastSet = new HashSet<String>();
    /**
     * One shared result wrapper per package, created on its first install and reused for every
     * later install of that package. Entries are never removed, so the showToast flag captured by
     * the first call stays in force.
     */
    private static Map<String, PluginInstallCallback> sInstallCallbackMap =
            new HashMap<String, PluginInstallCallback>();
    /**
     * Caller callbacks waiting for the next install result of each package. notifyCallbackResult
     * takes the whole list out at once, so each queued callback hears exactly one result.
     */
    private static Map<String, List<PluginInstallCallback>> sInstallCallbackCache =
            new HashMap<String, List<PluginInstallCallback>>();
    private static Set<String> sHasCancelDialogSet = new HashSet<String>();
    /**
     * Packages with an install confirmation dialog currently shown; doInstallDialog returns early
     * while the package is in this set.
     */
    private static Set<String> sHasShowDialogSet = new HashSet<String>();
    /**
     * Last time, in milliseconds, that a background install check ran for a package after the host
     * had handled its failed open.
     */
    private static Map<String, Long> sHasInstallAfterHostExecuteSuccessTimeMap =
            new HashMap<String, Long>();
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000), the minimum gap between two
     * background install checks for one package.
     */
    private static long INSTALL_AFTER_HOST_EXECUTE_SUCCESS_DURING = 60 * 60 * 1000;

    /**
     * Receives the instance built by the reflective loadAndGetClassLoader overload, together with
     * the same parameter types and arguments passed to its constructor, so the caller can go on to
     * use it.
     */
    public interface MethodInvoker {
        void invoke(Object instance, Class<?>[] parameterTypes, Object[] args);
    }

    private TargetActivatorProxy() {

    }

    /**
     * 插件加载前的检测，如果未加载成功就自动处理对应的加载失败逻辑。
     */
    public static int checkAndHandleBeforeLoad(Context context, String packageName, int flag,
            Object[] args) {
        // -1000000 is the failure code used throughout this class. It stays when the context is
        // null or the package name is empty, in which case no check runs.
        int result = -1000000;
        if (context != null && !TextUtils.isEmpty(packageName)) {
            int openCode = checkOpenable(context, packageName, true, flag, args);
            if (BaseConfiger.isDebug()) {
                Log.d(TAG, "checkAndHandleBeforeLoad: checkOpenCode=" + openCode);
            }
            // Only code 1 from checkOpenable means openable. Code 0 (not installed, installing or
            // no install version) and code 2 (broken install) both go to handleOpenFailed; success
            // maps to 0, the value every load method tests before loading.
            if (openCode != 1) {
                result = handleOpenFailed(context, packageName, openCode, flag, args);
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Returns true when the package has no recorded time or more than an hour has passed since it.
     * For example, a time recorded at 1,000,000 ms and checked at 2,000,000 ms gives a gap of
     * 1,000,000, which is not over 3,600,000, so the result is false.
     */
    private static boolean checkInstallAfterHostExecuteSuccessTime(String packageName) {
        long time = -1;
        // The map is read under the class lock, like every write to it, while the clock comparison
        // runs outside the lock.
        synchronized (TargetActivatorProxy.class) {
            if (sHasInstallAfterHostExecuteSuccessTimeMap.containsKey(packageName)) {
                Long saveTime = sHasInstallAfterHostExecuteSuccessTimeMap.get(packageName);
                if (saveTime != null) {
                    time = saveTime.longValue();
                }
            }
        }
        return time < 0
                || System.currentTimeMillis() - time > INSTALL_AFTER_HOST_EXECUTE_SUCCESS_DURING;
    }

    /**
     * 检查插件是否已安装，可否打开。
     * <p>主要包括如下的逻辑：
     * <li>初始化信息和本地插件信息，如果有本地插件，则直接返回插件存在的状态码。
     * <li>如果处于安装进度中，则直接返回安装中。
     * <li>记录插件已被打开的使用情况。
     */
    public static int checkOpenable(Context context, String packageName, boolean executeOpen,
            int flag, Object[] args) {
        // 0 means not openable, 1 openable and 2 installed but broken; the caller treats any value
        // other than 1 as a failure.
        int result = 0;
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "checkOpenable: packageName=" + packageName + ", openImmediately="
                    + executeOpen + ", flag=" + flag);
        }
        if (!TextUtils.isEmpty(packageName)) {
            PluginInitManager initManager = PluginInitManager.getInstance(context);
            // A package not yet initialised is initialised here, and only a local APK found during
            // that init makes it openable. The install-state and version checks below run only for
            // packages that were already initialised.
            if (!initManager.hasInited(packageName)) {
                if (BaseConfiger.isDebug()) {
                    Log.d(TAG, "checkOpenable: has not inited!");
                }
                initManager.doInit(packageName);
                if (initManager.containsLocalApk(packageName)) {
                    if (BaseConfiger.isDebug()) {
                        Log.d(TAG, "checkOpenable: contains local apk!");
                    }
                    if (executeOpen) {
                        // The open is recorded only when the caller intends to open now, so a
                        // plain check leaves the open record untouched.
                        PluginInvokeManager.getInstance(context).recordOpen(packageName);
                    }
                    result = 1;
                }
            } else {
                int state = InstallStateCache.getInstance(context).getState(packageName, false);
                // States 11 and 21, which the log reports as installing, leave the result at 0 so
                // a plugin still being installed is not opened.
                if (state == 11 || state == 21) {
                    if (BaseConfiger.isDebug()) {
                        Log.d(TAG, "checkOpenable: installing, return deny!");
                    }
                } else {
                    // A negative install version leaves the result at 0, which sends
                    // handleOpenFailed down its ordinary failure routing.
                    long version = PluginCache.getInstance(packageName).getInstallVersion(context);
                    if (version < 0) {
                        if (BaseConfiger.isDebug()) {
                            Log.d(TAG, "checkOpenable: install version < 0");
                        }
                    } else if (PluginCache.getInstance(packageName).isInstallBroken(context)) {
                        if (BaseConfiger.isDebug()) {
                            Log.d(TAG, "checkOpenable: install broken");
                        }
                        result = 2;
                    } else {
                        // Even with a valid cached version, the plugin package manager must also
                        // report the package as installed before the result becomes 1.
                        if (MAPackageManager.getInstance(context).isPackageInstalled(packageName)) {
                            if (executeOpen) {
                                PluginInvokeManager.getInstance(context).recordOpen(packageName);
                            }
                            result = 1;
                        } else {
                            if (BaseConfiger.isDebug()) {
                                Log.d(TAG, "checkOpenable: megapp not install packageName="
                                        + packageName);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Called from the shared install result wrapper, so the next install of the package can show
     * its toast again.
     */
    private static void clearInstallToast(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            synchronized (TargetActivatorProxy.class) {
                if (sHasInstallToastSet.contains(packageName)) {
                    sHasInstallToastSet.remove(packageName);
                }
            }
        }
    }

    /**
     * 插件安装入口，WiFi网络下直接安装，否则弹出Dialog由用户确认安装
     */
    public static void doInstall(final Context context, final String packageName,
            final long ruid, final PluginInstallCallback callback) {
        // On Wi-Fi the install starts at once with a toast; on any other connection the user must
        // confirm first.
        if (CommonUtils.isWifiNetworkConnected(context)) {
            doInstallImmediatly(context, packageName, ruid, callback, true);
        } else {
            doInstallDialog(context, packageName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Network state is checked again at click time, because the dialog may stay
                    // open while connectivity changes. With no network, only an error toast is
                    // shown and nothing is installed.
                    if (CommonUtils.isNetworkConnected(getAppContext())) {
                        doInstallImmediatly(getAppContext(), packageName, ruid, callback, true);
                    } else {
                        CommonUtils.showToast(getAppContext().getString(ResourceUtils
                                .getHostStringId("aps_center_plugin_install_net_error")),
                                Toast.LENGTH_LONG);
                    }
                }
            }, null, null);
        }
    }

    /**
     * 插件安装Dialog入口，主要用于展示Dialog弹出框口给用户选择下载安装
     */
    public static void doInstallDialog(Context context, final String packageName,
            DialogInterface.OnClickListener confirm, DialogInterface.OnClickListener cancel,
            CompoundButton.OnCheckedChangeListener noMoreTipChecked) {
        // The test and the add happen together under the lock, so two callers for one package
        // cannot both show the dialog. The entry lasts until the dismiss listener below removes
        // it.
        synchronized (TargetActivatorProxy.class) {
            if (sHasShowDialogSet.contains(packageName)) {
                return;
            }
            sHasShowDialogSet.add(packageName);
        }
        PluginCache cache = PluginCache.getInstance(packageName);
        String message = cache.getInstallTip(context);
        // Falls back to the host's default tip text when the cache holds no install tip for the
        // package.
        message = TextUtils.isEmpty(message) ? context.getString(ResourceUtils.getHostStringId(
                "aps_center_plugin_install_tip_default_content")) : message;
        PluginActivityDialog.DialogBuilder builder = new PluginActivityDialog.DialogBuilder();
        builder.setTitle(ResourceUtils.getHostStringId("aps_center_plugin_install_tip_title"));
        builder.setMessage(message);
        builder.setPositiveButton(ResourceUtils.getHostStringId(
                "aps_center_plugin_install_tip_confirm"), confirm);
        builder.setGravity(ResourceUtils.getHostColor(
                "aps_base_alert_dialog_btn_pos_install_txt_color"));
        builder.setNegativeButton(ResourceUtils.getHostStringId(
                "aps_center_plugin_install_tip_cancel"), cancel);
        builder.setCheckBox(ResourceUtils.getHostStringId("aps_center_plugin_install_tip_no_more"),
                noMoreTipChecked);
        // Once this dialog is dismissed, the package may show an install dialog again.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                synchronized (TargetActivatorProxy.class) {
                    if (sHasShowDialogSet.contains(packageName)) {
                        sHasShowDialogSet.remove(packageName);
                    }
                }
            }
        });
        // The dialog is shown on the application context from PluginManager; the context passed in
        // is only used to read strings.
        builder.show(getAppContext());
    }

    /**
     * 执行立刻安装操作
     */
    private static void doInstallImmediatly(Context context, String packageName, long ruid,
            PluginInstallCallback callback, boolean showToast) {
        // The wrapper is created and the caller's callback queued before startInstall, so the
        // result delivered to the wrapper finds every queued callback.
        callback = getInstallCallback(packageName, callback, showToast);
        if (showToast) {
            // The toast is skipped if one is already pending for this package in
            // sHasInstallToastSet.
            showInstallToast(context, packageName);
        }
        PluginInstallManager.getInstance(context).startInstall(packageName, callback);
    }

    /**
     * Dialog弹出重启Dialog
     */
    public static void doRestart(final Context context, final String packageName) {
        // An empty package name shows nothing.
        if (!TextUtils.isEmpty(packageName)) {
            // This is the same per-package guard as for the install dialog: a second restart
            // request while a dialog is open returns without showing another.
            synchronized (TargetActivatorProxy.class) {
                if (sHasRestartDialogSet.contains(packageName)) {
                    return;
                } else {
                    sHasRestartDialogSet.add(packageName);
                }
            }
            DialogInterface.OnClickListener onRestart = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The restart runs through PluginRestartController only when the user
                    // confirms; doRestart gives the negative button no listener.
                    PluginRestartController.restart(packageName);
                }
            };
            doRestartDialog(context, packageName, onRestart, null);
        }
    }

    /**
     * Dialog弹出重启Dialog
     */
    private static void doRestartDialog(final Context context, final String packageName,
            DialogInterface.OnClickListener onRestart, DialogInterface.OnClickListener onCancel) {
        PluginCache cache = PluginCache.getInstance(packageName);
        String name = cache.getName(context);
        // An empty or null name becomes an empty string, so the formatted message never contains
        // the word null.
        name = TextUtils.isEmpty(name) ? "" : name;
        PluginActivityDialog.DialogBuilder builder = new PluginActivityDialog.DialogBuilder();
        builder.setTitle(TextUtils.isEmpty(name) ? "" : name);
        builder.setMessage(String.format(
                context.getString(ResourceUtils.getHostStringId(
                        "aps_center_plugin_notification_install_need_restart_title")),
                TextUtils.isEmpty(name) ? "" : name));
        builder.setPositiveButton(ResourceUtils.getHostStringId("aps_center_plugin_restart"),
                onRestart);
        builder.setGravity(ResourceUtils.getHostColor("aps_base_alert_dialog_btn_pos_txt_color"));
        builder.setNegativeButton(ResourceUtils.getHostStringId("aps_center_plugin_cancel"),
                onCancel);
        // Clearing the entry on dismiss lets a later restart request for the package show the
        // dialog again.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                synchronized (TargetActivatorProxy.class) {
                    if (sHasRestartDialogSet.contains(packageName)) {
                        sHasRestartDialogSet.remove(packageName);
                    }
                }
            }
        });
        builder.show(getAppContext());
    }

    private static Context getAppContext() {
        return PluginManager.getAppContext();
    }

    /**
     * Maps an install result to toast text. resultCode 1 gives the success text, or the
     * already-installed text with status 201. resultCode 2 picks a failure text for status 101,
     * 102, 103 or 104, and a generic failure text otherwise. Any other code returns null, which
     * the caller treats as no toast.
     */
    private static String getFormatTextForInstallCallback(String name, int resultCode,
            int errorCodeInExtra) {
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "getFormatTextForInstallCallback: name=" + name + "; resultCode="
                    + resultCode + "; extraCode=" + errorCodeInExtra);
        }
        String result = null;
        // An empty or null name becomes empty so the formatted text never shows null.
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        // For example, resultCode 2 with status 104 selects the version-error text, while
        // resultCode 3 matches neither branch and returns null.
        if (resultCode == 1) {
            if (errorCodeInExtra == 201) {
                result = String.format(
                        getAppContext().getString(ResourceUtils.getHostStringId(
                                "aps_center_plugin_notification_install_has_installed_title")),
                        name);
            } else {
                result = String.format(
                        getAppContext().getString(ResourceUtils.getHostStringId(
                                "aps_center_plugin_notification_install_success_title")),
                        name);
            }
        } else if (resultCode == 2) {
            if (errorCodeInExtra == 103) {
                result = String.format(
                        getAppContext().getString(ResourceUtils.getHostStringId(
                                "aps_center_plugin_notification_install_disabled_title")),
                        name);
            } else if (errorCodeInExtra == 101) {
                result = String.format(
                        getAppContext().getString(ResourceUtils.getHostStringId(
                                "aps_center_plugin_notification_install_net_exception_title")),
                        name);
            } else if (errorCodeInExtra == 102) {
                result = String.format(
                        getAppContext().getString(ResourceUtils.getHostStringId(
                                "aps_center_plugin_notification_install_no_data_title")),
                        name);
            } else if (errorCodeInExtra == 104) {
                result = String.format(
                        getAppContext().getString(ResourceUtils.getHostStringId(
                                "aps_center_plugin_notification_install_version_error_title")),
                        name);
            } else {
                result = String.format(
                        getAppContext().getString(ResourceUtils.getHostStringId(
                                "aps_center_plugin_notification_install_failed_title")),
                        name);
            }
        }
        return result;
    }

    /**
     * Queues the caller's callback for the package and returns the single wrapper handed to the
     * installer. With an empty package name nothing is queued and null is returned.
     */
    private static PluginInstallCallback getInstallCallback(final String packageName,
            PluginInstallCallback callback, final boolean showToast) {
        PluginInstallCallback result = null;
        if (!TextUtils.isEmpty(packageName)) {
            synchronized (TargetActivatorProxy.class) {
                // A null caller callback is not queued, but the wrapper is still returned, so the
                // install result still drives the toasts and the restart dialog.
                if (callback != null) {
                    List<PluginInstallCallback> callbackList = null;
                    if (sInstallCallbackCache.containsKey(packageName)) {
                        callbackList = sInstallCallbackCache.get(packageName);
                    } else {
                        callbackList = new ArrayList<PluginInstallCallback>();
                        sInstallCallbackCache.put(packageName, callbackList);
                    }
                    callbackList.add(callback);
                }

                // Reusing the stored wrapper means several installs of one package share one toast
                // and one delivery of results.
                if (sInstallCallbackMap.containsKey(packageName)) {
                    result = sInstallCallbackMap.get(packageName);
                } else {
                    result = new PluginInstallCallback() {
                        @Override
                        public void onResult(String resultPackageName, int resultCode,
                                String extraInfo) {
                            if (BaseConfiger.isDebug()) {
                                Log.d(TAG,
                                        "getInstallCallback: resultPackageName="
                                                + resultPackageName + "; resultCode=" + resultCode
                                                + "; extraInfo=" + extraInfo);
                            }
                            // A success reported for a different package is ignored here;
                            // non-success results are handled whatever package they name.
                            if (resultCode == 1
                                    && !TextUtils.equals(packageName, resultPackageName)) {
                                return;
                            }
                            PluginCache cache = PluginCache.getInstance(packageName);
                            String name = cache.getName(TargetActivatorProxy.getAppContext());
                            name = TextUtils.isEmpty(name) ? "" : name;
                            PluginInstallCallback.ExtraInfo info = PluginInstallCallback.ExtraInfo
                                    .parse(extraInfo);
                            // A null parse result gives status -1, so resultCode 1 shows the plain
                            // success text and resultCode 2 the generic failure text.
                            String text = getFormatTextForInstallCallback(name,
                                    resultCode, info != null ? info.statusCode : -1);
                            // showToast is the value captured when the wrapper was first created
                            // for this package, not the value of the current call.
                            if (!TextUtils.isEmpty(text) && showToast) {
                                CommonUtils.showToast(text, Toast.LENGTH_LONG);
                            }

                            // 弹出重启提示Dialog。
                            if (resultCode == 3) {
                                // resultCode 3 has no toast text and opens the restart dialog
                                // instead.
                                TargetActivatorProxy.doRestart(TargetActivatorProxy.getAppContext(),
                                        packageName);
                            }
                            // Queued callbacks are notified before the toast guard is cleared, and
                            // the wrapper itself stays in sInstallCallbackMap for the next
                            // install.
                            notifyCallbackResult(packageName, resultCode, extraInfo);
                            clearInstallToast(TargetActivatorProxy.getAppContext(),
                                    packageName);
                        }

                    };
                    sInstallCallbackMap.put(packageName, result);
                }
            }
        }
        return result;
    }

    /**
     * Returns null when no activator callback is registered; each caller checks for that.
     */
    private static TargetActivatorCallback getTargetActivatorCallback() {
        return CenterCallbackController.getInstance(getAppContext()).getActivatorCallback();
    }

    private static void handleInstallAfterHostExecuteSuccess(final Context context,
            final String packageName, Object[] args) {
        // Runs only when a network is connected and the hourly throttle allows it. The host has
        // already handled the open, so this path returns nothing to its caller and only starts or
        // offers an install.
        if (CommonUtils.isNetworkConnected(getAppContext())
                && checkInstallAfterHostExecuteSuccessTime(packageName)) {
            if (CommonUtils.isWifiNetworkConnected(context)) {
                // On Wi-Fi the install starts without a toast.
                handleOpenFailedInstallImmediatly(context, packageName, false);
            } else {
                PluginGroupManager.PluginGroup group = PluginGroupManager.getPluginGroup(
                        getAppContext(), packageName);
                // Off Wi-Fi, a confirmation is offered only when the plugin group has a record and
                // at least one of its records is enabled.
                if (isPluginGroupExistRecord(group) && isPluginGroupEnable(group)) {
                    PluginSilentInstallManager manager = PluginSilentInstallManager.getInstance(
                            context);
                    // If the no-more-tip box was ticked in an earlier dialog, this returns before
                    // the time is recorded, so the throttle check runs again on the next failed
                    // open.
                    if (manager.hasCacheNoMoreTip("install_no_more_tip_for_4g")) {
                        return;
                    }
                    // TRY_WITH_SUCCESS makes the dialog's cancel button only close it, and
                    // fromFailed true attaches the listener that saves the no-more-tip flag
                    // checked above.
                    handleOpenFailedInstallDialog(context, packageName, args,
                            HostTryState.TRY_WITH_SUCCESS, true);
                }
            }
            // The time is recorded even when no dialog was offered because the group was absent or
            // disabled, so those cases also wait an hour.
            recordInstallAfterHostExecuteSuccessTime(packageName);
        }
    }

    /**
     * Gives the host callback a chance to handle a load error: returns 11 if it reports the error
     * handled, otherwise the failure code.
     */
    public static int handleLoadError(Context context, String packageName, Object[] args) {
        TargetActivatorCallback callback = getTargetActivatorCallback();
        if (callback != null && callback.onHandleOpenFailed(packageName, args)) {
            return 11;
        }
        return -1000000;
    }

    /**
     * Routes a failed check. Code 2 goes straight to the force-update path without asking the
     * host. Otherwise the host callback is tried first; if it handles the open, the result is 10
     * and a background install may follow. If it does not, the plugin group decides between the
     * install and disabled paths.
     */
    private static int handleOpenFailed(Context context, String packageName, int openCode,
            int flag, Object[] args) {
        int result = -1000000;
        if (TextUtils.isEmpty(packageName)) {
            result = -1000000;
        } else if (openCode == 2) {
            result = handleOpenFailedForce(context, packageName, flag, args,
                    HostTryState.NO_TRY);
        } else if (handleOpenFailedInHost(context, packageName, args)) {
            handleInstallAfterHostExecuteSuccess(context, packageName, args);
            result = 10;
        } else {
            result = handleOpenFailedOutHost(context, packageName, flag, args,
                    HostTryState.TRY_WITH_FAILED);
        }
        return result;
    }

    /**
     * Used when the plugin group has records but none is enabled. Bit 0x1000000 of flag asks for
     * the disabled dialog, and the method returns 22 as soon as that dialog is shown.
     */
    private static int handleOpenFailedDisable(final Context context, final String packageName,
            int flag, final Object[] os, final HostTryState tryState) {
        int result = -1000000;
        if ((flag & 0x1000000) != 0) {
            PluginActivityDialog.DialogBuilder builder = new PluginActivityDialog.DialogBuilder();
            builder.setTitle(ResourceUtils.getHostStringId("aps_center_plugin_disable_title"));
            builder.setMessage(ResourceUtils.getHostStringId("aps_center_plugin_disable_default_content"));
            builder.setGravity(ResourceUtils.getHostColor("aps_base_alert_dialog_btn_pos_txt_color"));
            DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel hands the open to the host only if the host was not tried before and
                    // arguments were supplied; in any other case cancel just closes the dialog.
                    if (os != null && tryState == HostTryState.NO_TRY) {
                        handleOpenFailedInHost(getAppContext(), packageName, os);
                    }
                }
            };
            builder.setNegativeButton(ResourceUtils.getHostStringId("aps_center_plugin_disable_cancel"), onCancel);
            builder.show(getAppContext());
            result = 22;
        } else {
            // Without the dialog bit, a host that was not yet tried gets one chance, giving 10 if
            // it handles the open.
            if (tryState == HostTryState.NO_TRY && handleOpenFailedInHost(context,
                    packageName, os)) {
                result = 10;
            } else {
                result = -1000000;
            }
        }
        return result;
    }

    /**
     * Used for broken installs. Bit 0x10000000 of flag asks for a force-update dialog whose
     * confirm button reinstalls with a toast; the method returns 23 once the dialog is shown.
     */
    private static int handleOpenFailedForce(final Context context, final String packageName,
            int flag, final Object[] os, final HostTryState tryState) {
        int result = -1000000;
        if ((flag & 0x10000000) != 0) {
            PluginCache cache = PluginCache.getInstance(packageName);
            String name = cache.getName(context);
            PluginActivityDialog.DialogBuilder builder = new PluginActivityDialog.DialogBuilder();
            builder.setTitle(ResourceUtils.getHostStringId("aps_center_plugin_force_update_title"));
            builder.setMessage(String.format(
                    context.getString(ResourceUtils
                            .getHostStringId("aps_center_plugin_force_update_content_with_name")),
                    TextUtils.isEmpty(name) ? "" : name));
            DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Connectivity is read at click time; without a network the user only sees the
                    // network error toast.
                    if (CommonUtils.isNetworkConnected(getAppContext())) {
                        handleOpenFailedInstallImmediatly(getAppContext(), packageName, true);
                    } else {
                        CommonUtils.showToast(
                                getAppContext().getString(
                                ResourceUtils.getHostStringId("aps_center_plugin_install_net_error")), 
                                Toast.LENGTH_LONG);
                    }
                }
            };
            builder.setPositiveButton(
                    ResourceUtils.getHostStringId("aps_center_plugin_force_update_confirm"),
                    onConfirm);
            builder.setGravity(ResourceUtils.getHostColor("aps_base_alert_dialog_btn_pos_txt_color"));
            DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // handleOpenFailed calls this path with NO_TRY, so cancelling lets the host
                    // handle the open it skipped earlier, provided arguments were supplied.
                    if (os != null && tryState == HostTryState.NO_TRY) {
                        handleOpenFailedInHost(getAppContext(), packageName, os);
                    }
                }
            };
            builder.setNegativeButton(
                    ResourceUtils.getHostStringId("aps_center_plugin_force_update_cancel"),
                    onCancel);
            builder.show(getAppContext());
            result = 23;
        } else {
            // Without the force-update bit, the host gets its skipped attempt directly: 10 if it
            // handles the open, otherwise the failure code.
            if (tryState == HostTryState.NO_TRY && handleOpenFailedInHost(context, packageName,
                     os)) {
                result = 10;
            } else {
                result = -1000000;
            }
        }
        return result;
    }

    /**
     * True only when a host callback exists and reports that it handled the failed open for this
     * package.
     */
    private static boolean handleOpenFailedInHost(Context context, String packageName,
            Object[] args) {
        TargetActivatorCallback callback = getTargetActivatorCallback();
        return callback != null && callback.onHandleOpenFailed(packageName, args);
    }

    /**
     * The host callback's answer is ignored, and 30 is returned whether or not a callback exists.
     */
    public static int handleOpenFailedInPlugin(String name, Object[] args) {
        TargetActivatorCallback callback = getTargetActivatorCallback();
        if (callback != null) {
            callback.onHandleOpenFailed(name, args);
        }
        return 30;
    }

    /**
     * Bit 0x100000 of flag allows installing. With a network, Wi-Fi installs at once (20) and
     * other connections get a confirmation dialog (21); with no network the error toast is shown
     * and the failure code stays.
     */
    private static int handleOpenFailedInstall(final Context context, final String packageName,
            int flag, final Object[] args, final HostTryState tryState) {
        int result = -1000000;
        if ((flag & 0x100000) != 0) {
            if (CommonUtils.isNetworkConnected(getAppContext())) {
                if (CommonUtils.isWifiNetworkConnected(context)) {
                    result = handleOpenFailedInstallImmediatly(context, packageName, true);
                } else {
                    result = handleOpenFailedInstallDialog(context, packageName, args, tryState,
                            false);
                }
            } else {
                CommonUtils.showToast(getAppContext().getString(ResourceUtils
                        .getHostStringId("aps_center_plugin_install_net_error")),
                        Toast.LENGTH_LONG);
            }
        } else {
            // Without the install bit, the host fallback is tried only if it was not tried before.
            if (tryState == HostTryState.NO_TRY && handleOpenFailedInHost(context, packageName,
                    args)) {
                result = 10;
            } else {
                result = -1000000;
            }
        }
        return result;
    }

    /**
     * Builds the confirm, cancel and optional checkbox listeners and hands them to
     * doInstallDialog. It returns 21 even when doInstallDialog returns early because a dialog for
     * the package is already showing.
     */
    private static int handleOpenFailedInstallDialog(final Context context, final String packageName,
            final Object[] os, final HostTryState tryState, boolean fromFailed) {
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "handleOpenFailedInstallDialog(Context, String, Object[] HostTryState)");
            Log.d(TAG, "packageName:" + packageName);
        }
        DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (CommonUtils.isNetworkConnected(getAppContext())) {
                    handleOpenFailedInstallImmediatly(getAppContext(), packageName, true);
                } else {
                    CommonUtils.showToast(
                            getAppContext().getString(ResourceUtils
                            .getHostStringId("aps_center_plugin_install_net_error")),
                            Toast.LENGTH_LONG);
                }
            }
        };

        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (BaseConfiger.isDebug()) {
                    Log.d(TAG, "handleOpenFailedInstallDialog onClick(DialogInterface, int)");
                }
                // Only NO_TRY falls back to the host on cancel; TRY_WITH_SUCCESS and
                // TRY_WITH_FAILED only close the dialog, since the host was already tried.
                if (tryState == HostTryState.NO_TRY) {
                    if (BaseConfiger.isDebug()) {
                        Log.d(TAG, "HostTryState:NO_TRY");
                    }
                    if (os != null) {
                        handleOpenFailedInHost(getAppContext(), packageName, os);
                    }
                } else if (tryState == HostTryState.TRY_WITH_SUCCESS) {
                    if (BaseConfiger.isDebug()) {
                        Log.d(TAG, "HostTryState:TRY_WITH_SUCCESS");
                    }
                }

            }
        };

        CompoundButton.OnCheckedChangeListener onNoMoreTipChanged = null;
        // Only the background install after a host success passes fromFailed true. Its listener
        // saves the checkbox state under the key that method reads before offering another dialog.
        if (fromFailed) {
            onNoMoreTipChanged = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PluginSilentInstallManager manager = PluginSilentInstallManager
                            .getInstance(context);
                    manager.saveCacheNoMoreTip("install_no_more_tip_for_4g", isChecked);
                }
            };
        }

        doInstallDialog(context, packageName, onConfirm, onCancel, onNoMoreTipChanged);
        return 21;
    }

    /**
     * Starts the install with no caller callback and -1 as ruid, then returns 20 at once; the
     * result arrives later through the shared wrapper.
     */
    public static int handleOpenFailedInstallImmediatly(Context context, String packageName,
            boolean showToast) {
        doInstallImmediatly(context, packageName, -1, null, showToast);
        return 20;
    }

    /**
     * With no group record at all, or with at least one enabled record, the install path runs; a
     * group whose records are all disabled goes to the disabled path.
     */
    private static int handleOpenFailedOutHost(Context context, String packageName, int flag,
            Object[] args, HostTryState tryState) {
        int result = -1000000;
        PluginGroupManager.PluginGroup group =
                PluginGroupManager.getPluginGroup(context, packageName);
        if (!isPluginGroupExistRecord(group)) {
            result = handleOpenFailedInstall(context, packageName, flag, args, tryState);
        } else {
            if (isPluginGroupEnable(group)) {
                result = handleOpenFailedInstall(context, packageName, flag, args, tryState);
            } else {
                result = handleOpenFailedDisable(context, packageName, flag, args, tryState);
            }
        }
        return result;
    }

    /**
     * Expects a non-null group; returns true if any of the install, download or update records is
     * present and enabled.
     */
    private static boolean isPluginGroupEnable(PluginGroupManager.PluginGroup group) {
        return (group.installPlugin != null && group.installPlugin.enable) ||
                (group.downloadPlugin != null && group.downloadPlugin.enable) ||
                (group.updatePlugin != null && group.updatePlugin.enable);
    }

    /**
     * Returns true if the group has at least one of the three records; a group with none sends the
     * caller straight to the install path.
     */
    private static boolean isPluginGroupExistRecord(PluginGroupManager.PluginGroup group) {
        return group.installPlugin != null || group.downloadPlugin != null
                || group.updatePlugin != null;
    }

    /**
     * load + context callback，适合简单的插件加载调用。
     */
    public static int loadAndGetApplicationContext(Context context, String packageName,
            INewGetContextCallBack callback, int flag, Object[] args) {
        // Runs the pre-load check by default.
        return loadAndGetApplicationContext(context, packageName, callback, flag, args, true);
    }

    /**
     * Passing false skips the openable check and its failure handling and loads straight away.
     * Otherwise any nonzero check result is returned and nothing is loaded. A 0 return only means
     * the load was handed off; the context arrives later in the callback.
     */
    public static int loadAndGetApplicationContext(Context context, String packageName,
            INewGetContextCallBack callback, int flag, Object[] args,
            boolean checkAndHandleBeforeLoad) {
        if (checkAndHandleBeforeLoad) {
            int result = checkAndHandleBeforeLoad(context, packageName, flag, args);
            if (result != 0) {
                return result;
            }
        }
        TargetActivator.loadAndApplicationContext(context, packageName, callback);
        return 0;
    }

    /**
     * load + classloader callback，适合直接的插件交互通信。
     */
    public static int loadAndGetClassLoader(Context context, String packageName,
            INewGetClassLoaderCallback callback, int flag, Object[] args) {
        return loadAndGetClassLoader(context, packageName, callback, flag, args, true);
    }

    /**
     * Uses the same gate as the context variant: a nonzero check result is returned without
     * loading, and the class loader arrives later in the callback.
     */
    public static int loadAndGetClassLoader(Context context, String packageName,
            INewGetClassLoaderCallback callback, int flag, Object[] args,
            boolean checkAndHandleBeforeLoad) {
        if (checkAndHandleBeforeLoad) {
            int result = checkAndHandleBeforeLoad(context, packageName, flag, args);
            if (result != 0) {
                return result;
            }
        }
        TargetActivator.loadAndGetClassLoader(context, packageName, callback);
        return 0;
    }

    /**
     * load + classloader callback，用接口回调实现方式进行插件之间的通信。
     */
    public static int loadAndGetClassLoader(final Context context, final String pkgName,
            final String className, final MethodInvoker callback,
            final Class<?>[] parameterTypes, final Object[] args, int flag, Object[] loadArgs) {
        // An empty class name fails at once, before any check or load.
        if (TextUtils.isEmpty(className)) {
            return -1000000;
        } else {
            // 1. 获取classloader对象
            return loadAndGetClassLoader(context, pkgName, new INewGetClassLoaderCallback() {
                @Override
                public void onGetClassLoaderCallback(int whichplugin, ClassLoader classLoader) {
                    // Only whichplugin 0 goes on to load the class; any other value leaves the
                    // caller's invoker uncalled.
                    if (whichplugin == 0) {
                        try {
                            // 2. 用classloader对象，根据类的class名字反射调用类方法。
                            Class<?> clazz = classLoader.loadClass(className);
                            // The constructor is looked up by parameterTypes and called with args,
                            // so both arrays must match in length and type. Any failure, including
                            // an exception from the invoker, is caught and printed only in debug
                            // builds.
                            Constructor<?> con = clazz.getConstructor(parameterTypes);
                            Object instance = con.newInstance(args);
                            if (callback != null) {
                                callback.invoke(instance, parameterTypes, args);
                            }
                        } catch (Exception e) {
                            if (BaseConfiger.isDebug()) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, flag, loadArgs);
        }
    }

    /**
     * 插件加载，是否成功加载后是否执行需要根据具体业务在回调函数中实现。
     */
    public static int loadTarget(Context context, String packageName,
            INewTargetLoadedCallBack callback, int flag, Object[] args) {
        // TargetActivator.loadTarget runs only on 0; any other code is returned for the caller to
        // act on.
        int result = checkAndHandleBeforeLoad(context, packageName, flag, args);
        if (result == 0) {
            TargetActivator.loadTarget(context, packageName, callback);
        }
        return result;
    }

    /**
     * Intent的方式加载插件
     */
    public static int loadTargetAndRun(Context context, Intent intent, int flag, Object[] args) {
        // Defaults to a non-unique run that shows PluginLoadingView while loading.
        return loadTargetAndRun(context, intent, false, flag, args);
    }

    public static int loadTargetAndRun(Context context, Intent intent, boolean uniq, int flag,
            Object[] args) {
        int result = -1000000;
        // The package to check comes from the intent's component; a null intent or component
        // returns the failure code without any check.
        if (intent != null && intent.getComponent() != null) {
            result = checkAndHandleBeforeLoad(context, intent.getComponent().getPackageName(), flag,
                    args);
            if (result == 0) {
                // uniq true uses the overload that takes no loading view creator.
                if (uniq) {
                    TargetActivator.loadTargetAndRun(context, intent, true);
                } else {
                    TargetActivator.loadTargetAndRun(context, intent,
                            new ILoadingViewCreator() {
                        @Override
                        public View createLoadingView(Context context) {
                            return new PluginLoadingView(context);
                        }
                    });
                }
            }
        }
        return result;
    }

    /**
     * Package name的方式加载插件
     */
    public static int loadTargetAndRun(Context context, String packageName, int flag, Object[] args) {
        // Defaults uniq to false.
        return loadTargetAndRun(context, packageName, flag, args, false);
    }

    public static int loadTargetAndRun(Context context, String packageName, int flag, Object[] args,
            boolean uniq) {
        int result = checkAndHandleBeforeLoad(context, packageName, flag, args);
        if (result == 0) {
            // Both uniq values show PluginLoadingView here, unlike the intent variant, which
            // passes no loading view when uniq is true.
            TargetActivator.loadTargetAndRun(context, packageName, uniq, new ILoadingViewCreator() {
                @Override
                public View createLoadingView(Context context) {
                    return new PluginLoadingView(context);
                }
            });
        }
        return result;
    }

    /**
     * 不检查安装状态的加载插件
     */
    public static boolean loadTargetNoCheck(Context context, String packageName) {
        // Skips checkOpenable, install handling and open recording; returns true only when the
        // environment is created and its application is ensured.
        if (ProxyEnvironment.createEnvironment(context, packageName)) {
            return ProxyEnvironment.ensureApplication(context, packageName);
        }
        return false;
    }

    /**
     * The list is removed under the lock and the callbacks run outside it. Other threads are not
     * blocked while callbacks run, and a callback that starts another install queues into a fresh
     * list for the next result.
     */
    private static void notifyCallbackResult(String name, int resultCode, String extraInfo) {
        if (!TextUtils.isEmpty(name)) {
            List<PluginInstallCallback> list = null;
            synchronized (TargetActivatorProxy.class) {
                if (sInstallCallbackCache.containsKey(name)) {
                    list = sInstallCallbackCache.remove(name);
                }
            }
            if (list != null) {
                for (PluginInstallCallback callback : list) {
                    if (callback != null) {
                        callback.onResult(name, resultCode, extraInfo);
                    }
                }
            }
        }
    }

    /**
     * Overwrites any earlier time, which restarts the one-hour window.
     */
    private static void recordInstallAfterHostExecuteSuccessTime(String packageName) {
        synchronized (TargetActivatorProxy.class) {
            sHasInstallAfterHostExecuteSuccessTimeMap.put(packageName,
                    System.currentTimeMillis());
        }
    }

    /**
     * Guarded by sHasInstallToastSet: the first install request for a package shows the toast, and
     * later ones stay silent until the result wrapper clears the entry.
     */
    private static void showInstallToast(Context context, String name) {
        if (!TextUtils.isEmpty(name)) {
            synchronized (TargetActivatorProxy.class) {
                if (sHasInstallToastSet.contains(name)) {
                    return;
                }
                sHasInstallToastSet.add(name);
            }
            PluginCache cache = PluginCache.getInstance(name);
            String displayName = cache.getName(getAppContext());
            displayName = TextUtils.isEmpty(displayName) ? "" : displayName;
            CommonUtils.showToast(String.format(getAppContext().getString(ResourceUtils
                            .getHostStringId("aps_center_plugin_install_toast")),
                            displayName), Toast.LENGTH_LONG);
        }
    }

    /**
     * Records whether the host callback was tried before the current handler. NO_TRY lets cancel
     * buttons and flag-less paths fall back to the host. TRY_WITH_SUCCESS comes from the
     * background install after the host handled the open, and TRY_WITH_FAILED means the host
     * declined it.
     */
    enum HostTryState {
        NO_TRY, TRY_WITH_SUCCESS, TRY_WITH_FAILED
    }
}
