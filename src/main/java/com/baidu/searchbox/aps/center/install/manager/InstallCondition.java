/*
 * Answers whether a numbered install action may proceed for one plugin group. checkCondition maps
 * the numbers 1 to 5 to private checks: 1 and 5 always pass, while 2, 3 and 4 pass only when the
 * group's download plugin is present. The group is looked up afresh on every call, so the answer
 * tracks its current state. Any other number fails.
 */
package com.baidu.searchbox.aps.center.install.manager;

import android.content.Context;

import com.baidu.searchbox.aps.base.manager.PluginGroupManager;

/**
 * 插件调用安装队列前的限制条件
 */
public final class InstallCondition {
    private Context appContext;
    private String groupName;

    /**
     * 构造方法
     *
     * @param context 上下文环境
     * @param groupName 插件组名称
     */
    public InstallCondition(Context context, String groupName) {
        // Keeps the application context rather than the caller's, so this object does not hold on
        // to a shorter-lived context. A null context throws here.
        this.appContext = context.getApplicationContext();
        this.groupName = groupName;
    }
    /**
     * 对应条件1，这里设定为true
     * @return true
     */
    private boolean isNetworkAllowed() {
        return true;
    }

    /**
     * 对应条件2，检查下载插件是否存在
     */
    private boolean isDownloadReady() {
        return hasDownloadPlugin();
    }

    /**
     * 对应条件3，检查下载插件是否存在
     */
    private boolean isUpdateReady() {
        return hasDownloadPlugin();
    }

    /**
     * 对应条件4，检查下载插件是否存在
     */
    private boolean isInstallReady() {
        return hasDownloadPlugin();
    }

    /**
     * 对应条件5，直接返回为true
     */
    private boolean isAlwaysAllowed() {
        return true;
    }
    /**
     * 检查下载插件是否存在
     */
    private boolean hasDownloadPlugin() {
        return PluginGroupManager.getPluginGroup(appContext, groupName).downloadPlugin != null;
    }
    /**
     * 检查条件：1 下载，2 暂停，3 取消，4 恢复，5 无限制；其他值返回false
     */
    public boolean checkCondition(int cmd) {
        // Starts as false, so unknown numbers such as 0 or 6 are refused.
        boolean result = false;
        switch(cmd) {
            case 1:
                result = isNetworkAllowed();
                break;
            case 4:
                result = isInstallReady();
                break;
            case 2:
                result = isDownloadReady();
                break;
            case 3:
                result = isUpdateReady();
                break;
            case 5:
                result = isAlwaysAllowed();
                break;
        }
        return result;
    }
}
