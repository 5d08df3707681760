/*
 * Schedules the application update check through CacheManager under key 1, stamped with server
 * time. register asks whether key 1 needs a refresh. When refresh runs, it calls
 * AppUpdater.checkUpdate with false and true and then records a new timestamp under the same key.
 */
package com.baidu.hi.common.sync;

import com.baidu.hi.logic.CacheManager;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.update.AppUpdater;

/**
 * 检查应用更新任务
 */
public class UpdateCheckTask {

    private static RefreshListener refreshListener;

    /**
     * 注册一个应用更新任务
     */
    public static void register() {
        CacheManager.getInstance().needRefreshCache(
                1, getRefreshListener(),
                ServerTimeLogic.getInstance().getServerTime());
    }

    /**
     * 取得应用更新任务监听器
     */
    static RefreshListener getRefreshListener() {
        // Creates the listener on first use; afterwards the same object is passed in both
        // CacheManager calls.
        if (null == refreshListener) {
            refreshListener = new RefreshListener();
        }
        return refreshListener;
    }
    
    /**
     * 应用更新任务
     */
    static class RefreshListener implements com.baidu.hi.listener.RefreshListener {

        @Override
        public void refresh() {
            AppUpdater.getInstance().checkUpdate(false, true);
            CacheManager.getInstance().updateTimestamp(
                    1, getRefreshListener(),
                    ServerTimeLogic.getInstance().getServerTime());
        }
    }
}
