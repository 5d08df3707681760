/*
 * Builds the JSON payload for a login alarm report, tagged as log type 5, with a body chosen by
 * the reportType fixed at construction. getContent fills a common head from fields inherited from
 * LoginReport and the current account, then picks the body. Type 0 reuses a JSON string from
 * NetManager, type 1 analyses LoginLogger sessions through findBadCases and buildAlarmInfo, and
 * type 2 wraps the passport errorCode and errorMessage. setErrorCode and setErrorMessage must be
 * called before getContent for their values to appear. getContent returns null whenever no body
 * can be built.
 */
package com.baidu.hi.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.debug.LogSession;
import com.baidu.hi.debug.LoginLogger;
import com.baidu.hi.entity.UserAccount;
import com.baidu.hi.net.NetManager;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Login alarm log
 * head 为公共字段，body 按报告类型组装
 */
public class LoginAlarmReport extends LoginReport {

    /**
     * 本次登录的错误码
     */
    private int errorCode;
    /**
     * 报告类型: 0-连接状态 1-登录日志分析 2-passport登录失败
     */
    private final int reportType;
    /**
     * 本次登录的错误信息
     */
    private String errorMessage;

    /**
     * 登录报警 - 构造方法
     * @param reportType 报告类型
     */
    public LoginAlarmReport(int reportType) {
        super();
        // Log type 5 marks the report as a login alarm for the inherited LoginReport handling.
        setLogType(5);
        this.reportType = reportType;
    }

    /**
     * 设置错误码
     * @param errorCode 错误码
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * 设置错误信息
     * @param errorMessage 错误信息
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String getContent() {
        // Each call rebuilds the whole report, including a fresh action_time and the current user.
        JSONObject report = new JSONObject();
        JSONObject head = new JSONObject();
        head.put("action", "login_alarm");
        head.put("client_version", ver);
        head.put("client_platform_id", platform);
        head.put("action_time", System.currentTimeMillis());
        UserAccount user = AccountUtil.getInstance().getNowUser();
        // Falls back to the literal "unknown" when no account is logged in.
        head.put("uname", user != null ? user.account : "unknown");
        head.put("apn", this.apn);
        head.put("corp_id", corpId);
        head.put("network_type", networkType);
        // The network name is added only when networkType is 2.
        if (2 == networkType) {
            head.put("network_name", networkName);
        }
        head.put("app_status", appStatus);
        head.put("visible_ip", getVisibleIp());
        head.put("device", device);
        head.put("inner", getInner());
        head.put("device_imei", getImei());
        // A manual login reports 3; any other login reports 2.
        head.put("login_type", manualLogin ? 3 : 2);

        report.put("head", head);

        JSONObject body;
        if (reportType == 0) {
            // The session id string is treated as a JSON document that carries an alarm_info
            // array.
            String connectionStat = NetManager.getInstance().getSessionId();
            LogUtil.d("LoginAlarmReport", "getConnectionStat: " + connectionStat);
            if (!TextUtils.isEmpty(connectionStat)) {
                try {
                    body = JSONObject.parseObject(connectionStat);
                    if (body != null) {
                        JSONArray array = body.getJSONArray("alarm_info");
                        // The body is used only when alarm_info is present and non-empty.
                        // Otherwise, or on a parse error, control falls through to the final
                        // return null.
                        if (array != null && array.size() > 0) {
                            // Any code other than 200 adds a login stage entry. An unset errorCode
                            // is 0, so it also adds {"stage":"login","ecode":0}.
                            if (errorCode != 200) {
                                JSONObject login = new JSONObject();
                                login.put("stage", "login");
                                login.put("ecode", errorCode);
                                array.add(login);
                            }
                            report.put("body", body);
                            return report.toJSONString();
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.e("LoginAlarmReport", "Json parse error:", e);
                }
            }
        } else if (reportType == 1) {
            Hashtable<String, LogSession> table = LoginLogger.getLogs();
            if (table == null || table.size() == 0) {
                LogUtil.e("LoginAlarmReport", "log table unavailable, cannot report login fail event.");
                return null;
            }
            // Copies the shared Hashtable so the analysis runs over a snapshot rather than the
            // live table.
            HashMap<String, LogSession> copyBadCase = new HashMap<>(table);
            HashMap<String, LogSession> badCases = findBadCases(copyBadCase);
            if (badCases == null || badCases.size() == 0) {
                LogUtil.e("LoginAlarmReport", "fail stage missing, cannot report login fail event.");
                return null;
            }
            body = buildAlarmInfo(badCases);
            if (body == null) {
                LogUtil.w("LoginAlarmReport", "JSONObject is null, cannot report login fail event.");
                return null;
            }
            report.put("body", body);
            return report.toJSONString();
        } else if (reportType == 2) {
            //passport登录失败
            body = new JSONObject();
            // Here alarm_info is a single object, not the array that types 0 and 1 produce.
            body.put("stage", "login_passport");
            body.put("detail", errorMessage);
            body.put("ecode", errorCode);
            JSONObject entry = new JSONObject();
            entry.put("alarm_info", body);
            report.put("body", entry);
            return report.toJSONString();
        }

        // Reached for type 0 without usable data and for any reportType other than 0, 1 or 2.
        return null;
    }

    /**
     * 创建上报的 alarm_info 数组
     */
    private JSONObject buildAlarmInfo(HashMap<String, LogSession> logSessions) {
        JSONObject report = new JSONObject();
        JSONArray array = new JSONArray();
        for (String logType : logSessions.keySet()) {
            // The "login" session is skipped, whatever its case, so it never becomes a stage
            // entry.
            if (!"login".equalsIgnoreCase(logType)) {
                LogSession session = logSessions.get(logType);
                if (session != null) {
                    JSONObject item = new JSONObject();
                    item.put("stage", logType);
                    List<LogSession.LogEntry> logEntries = session.entries;
                    // Each non-null entry overwrites "detail", so the item keeps the last one's
                    // time. Sessions from findBadCases hold at most the first [START] entry, so
                    // detail is that time or absent.
                    for (int i = 0, size = logEntries.size() ; i < size ; i++) {
                        LogSession.LogEntry logEntry = logEntries.get(i);
                        if (logEntry != null) {
                            item.put("detail", logEntry.time);
                        }
                    }
                    array.add(item);
                }
            }
        }
        // Returning null when no stage survives lets getContent tell an empty analysis from a real
        // one.
        if (array.size() == 0) {
            report = null;
        } else {
            report.put("alarm_info", array);
        }
        return report;
    }

    /**
     * 从HashMap中找到有问题的TAG
     */
    private HashMap<String, LogSession> findBadCases(HashMap<String, LogSession> logSessions) {
        // Every session is checked. Only incomplete ones are kept, under their original key.
        HashMap<String, LogSession> reportedLog = new HashMap<>();
        for (String logType : logSessions.keySet()) {
            LogSession session = logSessions.get(logType);
            if (session != null) {
                List<LogSession.LogEntry> logEntries = session.entries;
                int size = logEntries.size();
                // badSession collects only the first [START] entry. The [END] entry is noted but
                // not stored.
                LogSession badSession = new LogSession(logType);
                boolean start = false;
                boolean end = false;
                for (int i = 0; i < size; i++) {
                    LogSession.LogEntry logEntry = logEntries.get(i);
                    if (logEntry != null) {
                        long time = logEntry.time;
                        String message = logEntry.message;
                        // Null and empty messages are ignored and count as neither start nor end.
                        if (TextUtils.isEmpty(message)) {
                            continue;
                        }
                        if (!start && message.startsWith("[START]")) {
                            start = true;
                            badSession.addWithTime(time, message);
                        } else if (!end && message.startsWith("[END]")) {
                            end = true;
                        }
                    }
                }
                // A session is bad when it lacks either marker. Example: "[START]" at time 100
                // with no "[END]" gives a bad session holding one entry of time 100; "[END]" alone
                // gives an empty bad session.
                if (!start || !end) {
                    LogUtil.e("LoginAlarmReport", "analysis bad case. " + logType);
                    reportedLog.put(logType, badSession);
                }
            }
        }
        return reportedLog;
    }
}
