/*
 * Times one login run under the group login_cost. Callers set the public stage flags as work
 * finishes and call endLogin, which ends the run only once all seven stage flags are true. It then
 * logs a closing entry, stops the login traffic monitor, reports the table, marks the run finished
 * and clears it. isStart opens a new run only after a finished one, and restart forces one. clear
 * wipes the logs, the flags and the report's login-ready flag.
 */
package com.baidu.hi.debug;

import com.baidu.hi.utils.LoginReport;
import com.baidu.hi.utils.TrafficMonitor;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 登录流程log系列
 *
 */
public class LoginLogger extends DebugLogBase {

    /**
     * 单次启动log的type
     */
    public enum LogTypeEnum {
        init,
        login,
        connSvr,
        loggedIn,
        sqlcipher,
        getTimestamp,       //拉取timestamp
        getTeam,            //拉取team
        getFriend,          //拉取friend
        getGroup,           //拉取group
        getTopic,           // 拉取topic
        loginReady,         // loginReady
        getOffLineMessage,  // 登陆离线、异常消息
        getLatestContacts,  //拉取latestContact
        queryUnknownList,   //拉取未知的最近联系人
        queryOnlineStatus,  //查询在线状态
        getRecallList,      //拉取撤回
        getLuckyMoneyList,  //领取红包
        getMsgDeletedList,  //闪传删除
        getMsgReceiptList,  //消息回执
        getFirstPageNetwork,        //第一屏数据：网络请求细节
        getFirstPageLocalProcess,   //第一屏数据：本地数据处理
        getFirstPageUI,             //第一屏数据：UI展现
    }

    /**
     * Set directly by callers; allStagesDone and endLogin read them under the class lock.
     */
    public static boolean stageInit = false;
    public static boolean stageConnect = false;
    public static boolean stageTimestamp = false;
    public static boolean stageTeam = false;
    public static boolean stageFriend = false;
    public static boolean stageGroup = false;
    public static boolean stageTopic = false;
    /**
     * Set when the last page of the red envelope operation list has arrived; not one of the seven
     * stages endLogin waits for.
     */
    public static boolean luckyMoneyListEnded = false;
    /**
     * isInit returns true for the first caller only, because compareAndSet switches the flag off
     * once.
     */
    private static final AtomicBoolean initFlag = new AtomicBoolean(true);

    // 本次登录统计完成后置为false
    private static final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Shared with DebugLogBase.logEvent and handed whole to the report in endLogin.
     */
    private static final Hashtable<String, Hashtable<String, LogSession>> logs = new Hashtable<String, Hashtable<String, LogSession>>();


    public static boolean isInit() {
        return initFlag.compareAndSet(true, false);
    }

    public static void restart() {
        running.set(true);
        clear();
    }

    /**
     * Returns false, and clears, only when the previous run has finished, and then marks a run as
     * started. Example: after endLogin the first call returns false and the next returns true.
     */
    public static boolean isStart() {
        boolean hasStarted = true;
        if (running.compareAndSet(false, true)) {
            hasStarted = false;
            clear();
        }
        return hasStarted;
    }

    public static synchronized boolean allStagesDone() {
        return stageInit && stageConnect && stageTimestamp && stageTeam && stageFriend && stageGroup && stageTopic;
    }

    private static void resetFlags() {
        stageInit = false;
        stageConnect = false;
        stageTimestamp = false;
        stageTeam = false;
        stageFriend = false;
        stageGroup = false;
        stageTopic = false;
        luckyMoneyListEnded = false;
    }

    /**
     * 记录log
     */
    public static void log(LogTypeEnum type, String text) {
        logEvent("login_cost", type.name(), text, logs);
    }

    /**
     * 返回本次log
     */
    public static Hashtable<String, LogSession> getLogs() {
        // Null when nothing has been logged since the last clear.
        return logs.get("login_cost");
    }

    /**
     * 完成本次登陆
     */
    public static synchronized void endLogin(long networkStartTime) {
        // Calling this before every stage is done does nothing and keeps the logs.
        if (allStagesDone()) {
            log(LogTypeEnum.login, "[END]login completed. " + networkStartTime);
            TrafficMonitor.stop("login");
            // Reporting must come before clear, which empties the same table.
            LoginReport.getInstance().reportLoginCast(logs, networkStartTime);
            running.set(false);
            clear();
        }
    }

    /**
     * 清除log
     */
    private static void clear() {
        clearLogs(logs);
        resetFlags();
        LoginReport.getInstance().resetLoginReadyFlag();
    }
}
