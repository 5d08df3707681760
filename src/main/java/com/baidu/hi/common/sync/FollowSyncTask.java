/*
 * Schedules clearing of the followed-people lists through CacheManager under key 17, stamped with
 * server time. register asks whether key 17 needs a refresh. When refresh runs, FollowLogic clears
 * its lists and a new timestamp is recorded under the same key.
 */
package com.baidu.hi.common.sync;

import com.baidu.hi.logic.CacheManager;
import com.baidu.hi.logic.FollowLogic;
import com.baidu.hi.logic.ServerTimeLogic;

/**
 * 关注人员同步任务
 */
public class FollowSyncTask {

    private static RefreshListener refreshListener;
    
    /**
     * 注册一个关注人员同步任务
     */
    public static void register() {
        CacheManager.getInstance().needRefreshCache(
                17, getRefreshListener(),
                ServerTimeLogic.getInstance().getServerTime());
    }

    /**
     * 取得关注人员同步任务监听器
     *
     * @return 监听器（观察者）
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
     * 应用关注人员同步任务
     */
    static class RefreshListener implements com.baidu.hi.listener.RefreshListener {

        @Override
        public void refresh() {
            FollowLogic.getInstance().clearLists();
            CacheManager.getInstance().updateTimestamp(
                    17, getRefreshListener(),
                    ServerTimeLogic.getInstance().getServerTime());
        }
    }
}
