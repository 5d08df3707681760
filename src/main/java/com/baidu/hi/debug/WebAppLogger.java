/*
 * Records web app launch steps under the group WebApp log, where a repeated text refreshes its
 * entry instead of adding another; reportAndClear passes the table to WebAppLogReport and then
 * empties it.
 */
package com.baidu.hi.debug;

import com.baidu.hi.utils.WebAppLogReport;

import java.util.Hashtable;

/**
 * 启动WebApp log系列
 */
public class WebAppLogger extends DebugLogBase {
    /**
     * Only stored and returned here; log records entries regardless of its value.
     */
    private static boolean enabled = true;

    /**
     * 单次启动log的type
     */
    public enum LogTypeEnum {
        decryptURL,     //解密URL
        startWebApp,
        clickApp,
        initWebCore,    //初始化WebCore消息
        loadURL,
        loadJS,         //注入JS代码消息
    }

    private static final Hashtable<String, Hashtable<String, LogSession>> logs = new Hashtable<String, Hashtable<String, LogSession>>();

    /**
     * 是否开启此log
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置log开关
     *
     * @param e 是否开启
     */
    public static void setEnabled(boolean e) {
        enabled = e;
    }

    /**
     * 纪录log
     */
    public static void log(LogTypeEnum type, String text) {
        logEvent("WebApp log", type.name(), text, logs);
    }

    /**
     * 上传log并清理
     */
    public static void reportAndClear(String status) {
        // Report first: clear empties the same table that was just passed in.
        WebAppLogReport.getInstance().reportLogTable(logs);
        clear();
    }

    /**
     * 清理log
     */
    public static void clear() {
        clearLogs(logs);
    }

}
