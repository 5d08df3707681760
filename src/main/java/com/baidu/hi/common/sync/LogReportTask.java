/*
 * Schedules uploading of logs through CacheManager under key 4, stamped with server time. register
 * asks whether key 4 needs a refresh. When refresh runs, it calls reportLogList with null and then
 * records a new timestamp under the same key and listener.
 */
package com.baidu.hi.common.sync;

import com.baidu.hi.logic.CacheManager;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.LogReporter;

/**
 * 同步日志到云端
 */
public class LogReportTask {

    private static RefreshListener refreshListener;
    
    /**
     * 注册一个同步日志到云端任务
     */
    public static void register() {
        CacheManager.getInstance().needRefreshCache(
                4, getRefreshListener(),
                ServerTimeLogic.getInstance().getServerTime());
    }
    
    /**
     * 取得同步日志到云端任务监听器
     *
     * @return 监听器（观察者）
     */
    static RefreshListener getRefreshListener() {
        // Creates the listener on first use; afterwards the same object is passed to
        // needRefreshCache and updateTimestamp.
        if (null == refreshListener) {
            refreshListener = new RefreshListener();
        }
        return refreshListener;
    }
    
    /**
     * 同步日志到云端任务
     */
    static class RefreshListener implements com.baidu.hi.listener.RefreshListener {

        @Override
        public void refresh() {
            LogReporter.getInstance().reportLogList(null);
            CacheManager.getInstance().updateTimestamp(
                    4, getRefreshListener(),
                    ServerTimeLogic.getInstance().getServerTime());
        }
    }
}
