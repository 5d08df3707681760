/*
 * Schedules the splash screen image refresh through CacheManager under key 3, stamped with server
 * time. register asks whether key 3 needs a refresh. When refresh runs, it calls
 * refreshSplashScreen with false and then records a new timestamp under the same key and listener.
 */
package com.baidu.hi.common.sync;

import com.baidu.hi.eapp.logic.AdLogic;
import com.baidu.hi.logic.CacheManager;
import com.baidu.hi.logic.ServerTimeLogic;

/**
 * 开屏广告图片同步任务
 */
public class SplashScreenSyncTask {

    private static RefreshListener refreshListener;

    /**
     * 注册一个开屏广告图片同步任务
     */
    public static void register() {
        CacheManager.getInstance().needRefreshCache(
                3, getRefreshListener(),
                ServerTimeLogic.getInstance().getServerTime());
    }

    /**
     * 取得开屏广告图片同步任务监听器
     *
     * @return 监听器（观察者）
     */
    static RefreshListener getRefreshListener() {
        // Creates the listener on first use and reuses it afterwards, so both CacheManager calls
        // receive the same object.
        if (null == refreshListener) {
            refreshListener = new RefreshListener();
        }
        return refreshListener;
    }

    /**
     * 开屏广告图片同步任务
     */
    static class RefreshListener implements com.baidu.hi.listener.RefreshListener {

        @Override
        public void refresh() {
            AdLogic.getInstance().refreshSplashScreen(false);
            CacheManager.getInstance().updateTimestamp(
                    3, getRefreshListener(),
                    ServerTimeLogic.getInstance().getServerTime());
        }
    }
}
