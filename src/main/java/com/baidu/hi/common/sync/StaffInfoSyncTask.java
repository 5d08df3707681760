/*
 * Drives the query for the user's own staff info through CacheManager key 21 and logs its start
 * and end to XPLoginlogger. register logs the start and asks whether key 21 needs a refresh.
 * Unlike the sibling tasks, refresh only sends the query and records no timestamp. The timestamp
 * is written only by unregister, using the same key and listener.
 */
package com.baidu.hi.common.sync;

import com.baidu.hi.debug.XPLoginlogger;
import com.baidu.hi.eapp.logic.EmployeeGateLogic;
import com.baidu.hi.logic.CacheManager;
import com.baidu.hi.logic.ServerTimeLogic;

/**
 * 员工信息同步
 */
public class StaffInfoSyncTask {

    private static RefreshListener refreshListener;

    public static void register() {
        XPLoginlogger.log(XPLoginlogger.LogTypeEnum.selfStaffInfo, "begin query self staff info");
        boolean needSend = CacheManager.getInstance().needRefreshCache(
                21, getRefreshListener(),
                ServerTimeLogic.getInstance().getServerTime());
        // A false result means no refresh is needed, so the end line is logged here at once;
        // otherwise this method writes no end line.
        if(!needSend){
            XPLoginlogger.log(XPLoginlogger.LogTypeEnum.selfStaffInfo, "end");
        }
    }

    /**
     * 设置同步已经完成
     */
    public static void unregister() {
        CacheManager.getInstance().updateTimestamp(
                21, getRefreshListener(),
                ServerTimeLogic.getInstance().getServerTime());
    }

    /**
     * 取得员工信息同步任务监听器
     *
     * @return 监听器（观察者）
     */
    private static RefreshListener getRefreshListener() {
        // Private, unlike the sibling tasks. It creates the listener on first use so register and
        // unregister pass CacheManager the same instance.
        if (refreshListener == null) {
            refreshListener = new RefreshListener();
        }
        return refreshListener;
    }

    /**
     * 员工信息同步任务
     */
    static class RefreshListener implements com.baidu.hi.listener.RefreshListener {

        @Override
        public void refresh() {
            EmployeeGateLogic.sendQueryStatus();
        }
    }
}
