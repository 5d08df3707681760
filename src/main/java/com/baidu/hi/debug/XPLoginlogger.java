/*
 * Records XP login steps under the group xplogin log in its own table, alongside four stage flags
 * that callers set. reportAndClear resets the flags only once all four are true and leaves the
 * logs in place; clear empties the logs and resets the flags.
 */
package com.baidu.hi.debug;

import java.util.Hashtable;

/**
 * XP登录流程的log
 *
 */
public class XPLoginlogger extends DebugLogBase {

    /**
     * 单次启动log的type
     */
    public enum LogTypeEnum {
        XPLogin,
        selfStaffInfo,
        buddyStaffInfo,
        getTopicCorp,
        getGroupCorp,
        getOfflineMsg,
        getEappList,
        getPublicList,
        getPublicInfo,
    }

    /**
     * Set directly by callers and read by allStagesDone under the class lock.
     */
    public static boolean xpLoginDone = false;
    public static boolean staffInfoDone = false;
    public static boolean corpDone = false;
    public static boolean publicDone = false;

    private static final Hashtable<String, Hashtable<String, LogSession>> logs = new Hashtable<String, Hashtable<String, LogSession>>();

    private static void resetFlags() {
        xpLoginDone = false;
        staffInfoDone = false;
        corpDone = false;
        publicDone = false;
    }

    private synchronized static boolean allStagesDone() {
        return xpLoginDone && staffInfoDone && corpDone && publicDone;
    }

    /**
     * 记录log
     */
    public static void log(LogTypeEnum type, String text) {
        logEvent("xplogin log", type.name(), text, logs);
    }

    /**
     * 完成本次应用启动
     */
    public synchronized static void reportAndClear(String status) {
        // Before every stage is done, the call changes nothing.
        if (allStagesDone()) {
            resetFlags();
        }
    }

    /**
     * 清除log
     */
    public static void clear() {
        clearLogs(logs);
        resetFlags();
    }
}
