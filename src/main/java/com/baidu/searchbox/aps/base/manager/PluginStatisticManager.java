/*
 * Forwards plugin lifecycle and usage events to the host's statistic callback. Each public method
 * looks up a version for the package in PluginCache, then passes it with its own arguments to the
 * matching method of the callback obtained from CallbackController. Invoke, speed and uninstall
 * events carry the cached install version. Download, download-start, check and install events
 * carry the cached download version. The three speed-statistic entry points share one private
 * method, which adds the install version only for the "end_flow" node. A false return from the
 * host is logged and the event is dropped.
 */
package com.baidu.searchbox.aps.base.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.searchbox.aps.base.callback.CallbackController;
import com.baidu.searchbox.aps.base.db.PluginCache;

public class PluginStatisticManager {
    
    /**
     * Lazily created single instance. The Context passed on the first getInstance call is the one
     * kept.
     */
    private static PluginStatisticManager instance;
    
    private Context context;

    private PluginStatisticManager(Context context) {
        // Keeping the application context rather than the caller's avoids holding an Activity for
        // the life of the singleton.
        this.context = context.getApplicationContext();
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls ignore
     * their context argument.
     */
    public static synchronized PluginStatisticManager getInstance(Context context) {
        if(instance == null) {
            instance = new PluginStatisticManager(context);
        }
        return instance;
    }
    
    /**
     * 统计 内置plugin 启动过程中调用interface下的方法的详细信息
     */
    public void addInvokePluginStatistic(int apsId, String packagename, String packageVersion, String interfaceUrl, int type, Object[] params, boolean isOnlineInterface){
        // The installed version is read from the per-package cache, so the host receives it
        // alongside the packageVersion the caller supplied.
        long installVersion = PluginCache.getInstance(packagename).getInstallVersion(context);
        
        // The callback returns false when the host does not handle this event. The event is then
        // only logged, with no retry or queueing.
        boolean isSuccess = CallbackController.getInstance(context).getStatisticCallback().addInvokePluginStatisticInHost(context,
                apsId, packagename, packageVersion, interfaceUrl, type, params, isOnlineInterface,
                installVersion);
        
        if(! isSuccess) {
            Log.e("PluginStatisticManager", "Host Cannot Handle the addInvokePluginStatistic Callback");
        }
    }
    
    /**
     * 统计 内置plugin 过程中，某个api调用的耗时
     * @param caller  调用方context
     * @param costTime  这次调用耗费的时间，单位毫秒（ms）
     * @param packagename  插件的包名
     * @param packageversion 插件的版本号
     * @param apiid   这次调用的API的id
     * @param isSuccess   这次调用是否成功
     * @param type   由各个统计模块自定义的调用类型
     */
    public void addInvokePluginSpeedStatistic(Context caller, long costTime, String packagename,
            String packageversion, String apiid, boolean isSuccess, int type) {
        // The caller argument is not forwarded; the manager's application context goes to the host
        // instead.
        long installVersion = PluginCache.getInstance(packagename).getInstallVersion(context);
        boolean result = CallbackController.getInstance(context).getStatisticCallback().addInvokePluginSpeedStatisticInHost(context, costTime, packagename,
                packageversion, apiid, isSuccess, type, installVersion);
        if(! result) {
            Log.e("PluginStatisticManager", "Host Cannot Handle the addInvokePluginSpeedStatistic Callback");
        }
    }
    
    /**
     * 增加一条下载的统计
     */
    public void addDownloadStatistic(int apsId, String packagename, String packageVersion) {
        // Download-side events report the cached download version of the package, not its
        // installed version.
        long downloadVersion = PluginCache.getInstance(packagename).getDownloadVersion(context);
        boolean isSuccess = CallbackController.getInstance(context).getStatisticCallback().addDownloadStatisticInHost(context,
                apsId, packagename, downloadVersion, packageVersion);
        if(! isSuccess) {
            Log.e("PluginStatisticManager", "Host Cannot Handle the addDownloadStatistic Callback");
        }
    }
    
    /**
     * 统计下载开始
     */
    public void addDownloadStartStatistic(int apsId, String packagename) {
        long downloadVersion = PluginCache.getInstance(packagename).getDownloadVersion(context);
        boolean isSuccess = CallbackController.getInstance(context).getStatisticCallback().addDownloadStartStatisticInHost(context,
                apsId, packagename, downloadVersion);
        if(! isSuccess) {
            Log.e("PluginStatisticManager", "Host Cannot Handle the addDownloadStartStatistic Callback");
        }
    }
    
    /**
     * 添加检查新版本plugin的统计
     */
    public void addCheckDownloadApkStatistic(int apsId, String packagename, String newVersion, long fileLen) {
        long downloadVersion = PluginCache.getInstance(packagename).getDownloadVersion(context);
        boolean isSuccess = CallbackController.getInstance(context).getStatisticCallback().addCheckDownloadApkStatisticInHost(context, apsId,
                packagename, downloadVersion, newVersion, fileLen);
        if(! isSuccess) {
            Log.e("PluginStatisticManager", "Host Cannot Handle the addCheckDownloadApkStatistic Callback");
        }
    }
    
    /**
     * 增加一条安装的统计
     */
    public void addInstallStatistic(int apsId, String packagename, String packageVersion) {
        // Reports the cached download version, passed after packageVersion, rather than the
        // install version.
        long downloadVersion = PluginCache.getInstance(packagename).getDownloadVersion(context);
        boolean isSuccess = CallbackController.getInstance(context).getStatisticCallback().addInstallStatisticInHost(context, apsId,
                packagename, packageVersion, downloadVersion);
        if(! isSuccess) {
            Log.e("PluginStatisticManager", "Host Cannot Handle the addInstallStatistic Callback");
        }
    }
    
    /**
     * 增加一条卸载plugin的统计
     */
    public void addUninstallStatistic(int apsId, String packagename) {
        // Uninstall reports the version currently recorded as installed in the cache.
        long installVersion = PluginCache.getInstance(packagename).getInstallVersion(context);
        boolean isSuccess = CallbackController.getInstance(context).getStatisticCallback().addUninstallStatisticInHost(context, apsId,
                packagename, installVersion);
        if(! isSuccess) {
            Log.e("PluginStatisticManager", "Host Cannot Handle the addUninstallStatistic Callback");
        }
    }
    
    /**
     * 增加一条下载到点统计
     */
    public void addSpeedStatistic(String packagename, String newVersion) {
        // Passes null in the second position and moves newVersion into the third, with both flags
        // false.
        addInstallSpeedStatistic(packagename, null, newVersion, false, false);
    }
    
    /**
     * 添加下载到点统计，并将需透传的packageVersion、packageName添加进来
     */
    public void addSpeedStatisticWithExtra(String packagename, String newVersion, String packageVersion) {
        // Here newVersion goes in the second position and packageVersion in the third, so the host
        // receives both values.
        addInstallSpeedStatistic(packagename, newVersion, packageVersion, false, false);
    }
    
    /**
     * Same layout as addSpeedStatistic, except the two flags are passed through to the host
     * unchanged.
     */
    public void addSpeedStatisticWithFlags(String packagename, String newVersion, boolean isBackup, boolean isSpeedUp) {
        addInstallSpeedStatistic(packagename, null, newVersion, isBackup, isSpeedUp);
    }
    
    private void addInstallSpeedStatistic(String packagename, String packageName, String newVersion, boolean isBackup,
            boolean isSpeedUp) {
        // 只有流程结束节点才带上已安装版本
        long installVersion = -1;
        // The value is -1 unless the first argument is exactly "end_flow". In that case the
        // install version is looked up in the cache keyed by the third argument. Example: a call
        // with ("end_flow", null, "x") sends the cached install version for key "x". A call whose
        // first argument is null or any other string sends -1.
        if (TextUtils.equals(packagename, "end_flow"))
            installVersion = PluginCache.getInstance(newVersion).getInstallVersion(context);

        // Unlike the other events, no Context is passed to the host for this callback.
        boolean isSuccess = CallbackController.getInstance(context).getStatisticCallback()
                .addInstallPluginSpeedStatisticInHost(packagename, packageName, newVersion, installVersion, isBackup, isSpeedUp);
        if (!isSuccess) {
            Log.e("PluginStatisticManager", "Host Cannot Handle the addPluginInstallSpeedStatistic Callback");
        }
    }
    
}
