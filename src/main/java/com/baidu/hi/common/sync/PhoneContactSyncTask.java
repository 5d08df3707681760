/*
 * Schedules the phone contact sync through CacheManager under key 18, stamped with server time.
 * register asks CacheManager whether key 18 needs a refresh and passes it the shared listener. The
 * refresh timestamp is written only from refresh, not from register.
 */
package com.baidu.hi.common.sync;

import com.baidu.hi.logic.CacheManager;
import com.baidu.hi.logic.PhoneContactLogic;
import com.baidu.hi.logic.ServerTimeLogic;

/**
 * 手机通讯录好友同步任务
 */
public class PhoneContactSyncTask {

    private static RefreshListener refreshListener;

    /**
     * 注册一个手机通讯录好友同步任务
     */
    public static void register() {
        CacheManager.getInstance().needRefreshCache(
                18, getRefreshListener(),
                ServerTimeLogic.getInstance().getServerTime());
    }

    /**
     * 取得手机通讯录好友同步任务监听器
     *
     * @return 监听器（观察者）
     */
    static RefreshListener getRefreshListener() {
        // Creates the listener on first use and reuses it afterwards, so register and refresh
        // refer to one instance.
        if (null == refreshListener) {
            refreshListener = new RefreshListener();
        }
        return refreshListener;
    }

    /**
     * 手机通讯录好友同步任务
     */
    static class RefreshListener implements com.baidu.hi.listener.RefreshListener {

        @Override
        public void refresh() {
            // Refresh starts the contact sync, then records the refresh time under the same key
            // using server time.
            PhoneContactLogic.getInstance().startListSync();
            CacheManager.getInstance().updateTimestamp(
                    18, getRefreshListener(),
                    ServerTimeLogic.getInstance().getServerTime());
        }
    }
}
