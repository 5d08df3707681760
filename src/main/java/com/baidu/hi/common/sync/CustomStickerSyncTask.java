/*
 * Schedules the custom sticker list sync through CacheManager under key 2, stamped with server
 * time. register asks CacheManager whether key 2 needs a refresh and passes it one listener. When
 * refresh runs, it starts the list sync and then records a new timestamp under the same key and
 * listener.
 */
package com.baidu.hi.common.sync;

import com.baidu.hi.logic.CacheManager;
import com.baidu.hi.logic.CustomStickerSyncLogic;
import com.baidu.hi.logic.ServerTimeLogic;

/**
 * 自定义表情同步任务
 */
public class CustomStickerSyncTask {

    private static RefreshListener syncTask;

    /**
     * 注册一个自定义表情同步任务
     */
    public static void register() {
        CacheManager.getInstance().needRefreshCache(
                2, getRefreshListener(),
                ServerTimeLogic.getInstance().getServerTime());
    }

    /**
     * 取得自定义表情同步任务监听器
     *
     * @return 监听器
     */
    static RefreshListener getRefreshListener() {
        // Creates the listener lazily and then reuses it, so register and refresh hand
        // CacheManager the same instance.
        if (syncTask == null) {
            syncTask = new RefreshListener();
        }
        return syncTask;
    }

    /**
     * 自定义同步任务
     */
    static class RefreshListener implements com.baidu.hi.listener.RefreshListener {

        @Override
        public void refresh() {
            CustomStickerSyncLogic.getInstance().startListSync();
            CacheManager.getInstance().updateTimestamp(
                    2, getRefreshListener(),
                    ServerTimeLogic.getInstance().getServerTime());
        }
    }
}
