/*
 * Builds a log event named "sql_error", stamped with its creation time and carrying one "message"
 * parameter, and hands it to LogReporter.
 */
package com.baidu.hi.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * 数据库错误（SQLiteException）上报：事件 sql_error，带错误信息。
 */
public class SqlErrorReporter extends CommonEventReport {

    static final String EVENT_NAME = "sql_error";

    private final String message;

    SqlErrorReporter(String message) {
        super(EVENT_NAME, System.currentTimeMillis());
        this.message = message;
    }

    @Override
    protected JSONObject getParams() {
        JSONObject object = new JSONObject();
        // A null message is sent as an empty string, so the key is always present.
        object.put("message", message == null ? "" : message);
        return object;
    }

    /**
     * 把一条数据库错误交给日志上报
     */
    public static void report(String message) {
        LogReporter.getInstance().reportLog(new SqlErrorReporter(message));
    }
}
