/*
 * Builds and sends a single report of how long each login step took. reportLoginCast stores the
 * login_cost sub-table of timed log sessions. It sends this singleton through LogReporter only
 * when login is ready in the foreground and no report has gone out yet. getContent then renames
 * and filters the sessions by step, keeping those with both a [START] and an [END] entry. Each
 * becomes start and end times plus a summed [SIZE] count inside a JSON report with device and
 * network head fields. resetLoginReadyFlag must run before another report can be sent.
 */
package com.baidu.hi.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.debug.LogSession;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.logic.TimestampLogic;
import com.baidu.hi.net.NetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 上报登录流程耗时.
 */

public class LoginReport extends LocalLog {
    /**
     * Report key for each step: reportKeys[i] is the name sent for the session logged under
     * methodNames[i], so both arrays must keep the same order, and methodNames must be at least as
     * long (13 entries each).
     */
    private static final String[] reportKeys = {"conn_svr", "get_lastmsglist", "get_oplist_withdraw", "get_oplist_redpacket", "get_oplist_msgdel", "query_friend_list", "query_group_list", "query_topic_list", "get_offline_msg", "login_ready", "first_page_net", "first_page_local_process", "first_page_ui"};
    /**
     * Session names looked up in the login_cost table; for example the session under getFriend is
     * reported as query_friend_list.
     */
    private static final String[] methodNames = {"connSvr", "getLatestContacts", "getRecallList", "getLuckyMoneyList", "getMsgDeletedList", "getFriend", "getGroup", "getTopic", "getOffLineMessage", "loginReady", "getFirstPageNetwork", "getFirstPageLocalProcess", "getFirstPageUI"};

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile LoginReport instance = null;

    /**
     * The login_cost sub-table from the last reportLoginCast call, stored even when that call
     * sends nothing; getContent reads it.
     */
    private Hashtable<String, LogSession> loginCostTable = null;

    /**
     * Written into the report as trace; set only when a report is actually sent.
     */
    private long logId;

    /**
     * Marker for entries that carry a count; the text before it must be a decimal integer.
     */
    private final String sizeMarker = "[SIZE]";

    /**
     * Read while the report is built, so it must be set before getContent runs.
     */
    boolean manualLogin;

    /**
     * Blocks further reports until resetLoginReadyFlag clears it.
     */
    private boolean loginReadyReported;

    /**
     * Fixes the LocalLog log type at 1 for every login cost report.
     */
    LoginReport() {
        setLogType(1);
    }

    public static LoginReport getInstance() {
        if (instance == null) {
            synchronized (LoginReport.class) {
                if (instance == null) {
                    instance = new LoginReport();
                }
            }
        }
        return instance;
    }

    public void setManualLogin(boolean value) {
        this.manualLogin = value;
    }

    public boolean isManualLogin() {
        return manualLogin;
    }

    public void resetLoginReadyFlag() {
        loginReadyReported = false;
    }

    /**
     * Returns true at most once per reset, and only when TimestampLogic is enabled, some activity
     * is on top and the app status is LOGIN_READLY; the flag is set here so later calls return
     * false.
     */
    private boolean tryMarkLoginReady() {
        boolean res = false;
        if (TimestampLogic.enabled) {
            if (BaseActivity.getTopActivity() != null && HiApplication.getAppStatus2() == HiApplication.AppStatus.LOGIN_READLY) {
                if (!loginReadyReported) {
                    loginReadyReported = true;
                    res = true;
                }
            } else {
                LogUtil.d("LoginReport", "It is not login ready or foreground.");
            }
        } else {
            LogUtil.d("LoginReport", "It is not real login.");
        }

        return res;
    }

    /**
     * Synchronized so the stored table, the ready check and logId change together. Null or empty
     * input is logged and ignored; otherwise the login_cost sub-table is stored first, and the
     * report is sent directly only if tryMarkLoginReady succeeds.
     */
    public synchronized void reportLoginCast(Hashtable<String, Hashtable<String, LogSession>> logTable, long id) {
        LogUtil.d("LoginReport", "====== reportLoginCastSync ======");
        if (logTable == null || logTable.size() == 0) {
            LogUtil.w("LoginReport", "log table unavailable.");
            return;
        }

        loginCostTable = logTable.get("login_cost");
        boolean r = tryMarkLoginReady();
        if (r) {
            logId = id;
            LogReporter.getInstance().reportLogDirect(getInstance());
        }
    }

    /**
     * Builds the JSON from the table stored by reportLoginCast; returns null when nothing was
     * stored, no step has both a start and an end, or there is no application context.
     */
    @Override
    public String getContent() {
        HashMap<String, LogSession> analysis = analyzeLogTable(loginCostTable);
        return buildReportJson(analysis);
    }

    /**
     * Writes one body item per step with start and end times and an optional param.count summing
     * the [SIZE] numbers; steps lacking a start or an end are logged and left out. For instance
     * [START] at 100, 3[SIZE] at 120, 5[SIZE] at 130 and [END] at 180 give {start:100, end:180,
     * param:{count:8}}.
     */
    private String buildReportJson(HashMap<String, LogSession> loginCostTable) {
        String json = null;
        if (loginCostTable == null || loginCostTable.size() == 0) {
            LogUtil.w("LoginReport", "target log table unavailable.");
            return null;
        }

        if (HiApplication.context == null) {
            return null;
        }

        JSONObject root = new JSONObject();
        JSONObject head = new JSONObject();
        head.put("action", "login_cost");
        head.put("client_version", ver);
        head.put("client_platform_id", platform);
        head.put("action_time", System.currentTimeMillis());
        head.put("user_id", AccountUtil.getInstance().getNowUser().imid);
        head.put("apn", apn);
        head.put("corp_id", corpId);
        head.put("network_type", networkType);
        if (2 == networkType) {
            head.put("network_name", networkName);
        }
        head.put("app_status", appStatus);
        head.put("visible_ip", getVisibleIp());
        head.put("device", device);
        head.put("inner", getInner());
        head.put("device_imei", getImei());
        head.put("login_type", manualLogin ? 3 : 2);    // 3:手动, 2:自动.
        root.put("head", head);

        JSONObject bodyJo = new JSONObject();

        for (String key : loginCostTable.keySet()) {
            JSONObject item = new JSONObject();
            LogSession value = loginCostTable.get(key);
            if (value == null) {
                continue;
            }
            LogUtil.d("LoginReport", "======> split target: " + key);

            List<LogSession.LogEntry> list = value.entries;
            int listSize = list.size();

            JSONObject param = new JSONObject();
            // Only the first [START] and the first [END] are used; later ones match no branch and
            // are ignored.
            boolean hasStart = false;
            boolean hasEnd = false;
            for (int i = 0; i < listSize; i++) {
                LogSession.LogEntry entry = list.get(i);
                if (entry == null) {
                    continue;
                }
                long time = entry.time;
                String content = entry.message;

                if (TextUtils.isEmpty(content)) {
                    continue;
                }

                if (!hasStart && content.startsWith("[START]")) {
                    hasStart = true;
                    item.put("start", time);

                    LogUtil.d("LoginReport", "START: " + time + " : " + content);

                } else if (hasStart && !hasEnd && content.contains(sizeMarker)) {
                    LogUtil.d("LoginReport", "SIZE: " + time + " : " + content);

                    // Running total across [SIZE] entries; count is the only key param ever holds,
                    // so a non-empty param means a total already exists.
                    int v = 0;
                    if (param.size() > 0) {
                        v = param.getIntValue("count");
                    }

                    int n = 0;
                    try {
                        // 取[SIZE]前的数字, 解析失败按0处理.
                        String nums = content.substring(0, content.indexOf(sizeMarker));
                        // For example 12[SIZE]files adds 12.
                        n = Integer.valueOf(nums);
                    } catch (Exception e) {
                        LogUtil.e("", "Exception", e);
                    }

                    v += n;
                    // A total of zero or below is not stored, and the next entry reads count only
                    // from a non-empty param, so such a total is not carried forward: -3 then 5
                    // gives count 5.
                    if (v > 0) {
                        param.put("count", v);
                    }

                } else if (!hasEnd && content.startsWith("[END]")) {
                    // An [END] is accepted even before any [START]; it then stops later [SIZE]
                    // entries from counting, and the step is dropped unless a [START] still
                    // follows.
                    hasEnd = true;
                    item.put("end", time);

                    LogUtil.d("LoginReport", "END: " + time + " : " + content);
                }
            }

            if (hasStart && hasEnd) {
                if (param.size() > 0) {
                    item.put("param", param);
                }

                bodyJo.put(key, item);

            } else {
                LogUtil.e("LoginReport", "split bad case. " + key);
            }
        }
        root.put("body", bodyJo);

        // logId is the id passed to the reportLoginCast call that sent this report.
        root.put("trace", logId);

        // The session id string is parsed as JSON, and a non-empty alarm_info array in it is
        // copied as login_info; a parse failure is logged and the report goes out without it.
        String connection = NetManager.getInstance().getSessionId();
        LogUtil.d("LoginReport", "getConnectionStat: " + connection);
        if (!TextUtils.isEmpty(connection)) {
            try {
                JSONObject jsonObject = JSONObject.parseObject(connection);
                if (null != jsonObject) {
                    JSONArray alarmInfo = jsonObject.getJSONArray("alarm_info");
                    if (null != alarmInfo && alarmInfo.size() > 0) {
                        root.put("login_info", alarmInfo);
                    }
                }
            } catch (JSONException e) {
                LogUtil.e("LoginReport", "Json parse error ", e);
            }
        }

        json = root.toJSONString();
        return json;
    }

    /**
     * Renames sessions found under methodNames to their reportKeys. Each is then copied into a new
     * LogSession holding only its first [START], the [SIZE] entries after it and its first [END],
     * and only sessions with both ends are kept. Returns null for null or empty input, when no
     * method name matches, or when no session is complete.
     */
    private HashMap<String, LogSession> analyzeLogTable(Hashtable<String, LogSession> loginCostTable) {
        if (loginCostTable == null || loginCostTable.size() == 0) {
            LogUtil.w("LoginReport", "sub log table unavailable.");
            return null;
        }
        HashMap<String, LogSession> unsortList = new HashMap<>();
        // 此处进行重排序.
        for (int i = 0; i < reportKeys.length; i++) {
            LogSession value = loginCostTable.get(methodNames[i]);
            if (value != null) {
                unsortList.put(reportKeys[i], value);
            }
        }

        List<Map.Entry<String, LogSession>> sortedList = new ArrayList<>(unsortList.entrySet());
        // Orders entries by begin time, a later begin sorting after; equal times compare as -1.
        Collections.sort(sortedList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((Map.Entry<String, LogSession>) o1, (Map.Entry<String, LogSession>) o2);
            }

            public int compareEntries(Map.Entry<String, LogSession> o1, Map.Entry<String, LogSession> o2) {
                if (o1 == null || o2 == null) {
                    return -1;  // 参数错误, 顺序不进行调整.
                } else {
                    return o1.getValue().getBeginTime() > o2.getValue().getBeginTime() ? 1 : -1;
                }
            }
        });

        unsortList.clear();
        for (Map.Entry<String, LogSession> tmp : sortedList) {
            unsortList.put(tmp.getKey(), tmp.getValue());
        }
        int loginCostSize = unsortList.size();
        LogUtil.d("LoginReport", "analysis size: " + loginCostSize);
        if (loginCostSize <= 0) {
            return null;
        }

        HashMap<String, LogSession> adLogTable = new HashMap<>();
        Set<String> keySet = unsortList.keySet();
        for (String key : keySet) {
            LogSession value = unsortList.get(key);
            if (value == null) {
                continue;
            }
            LogUtil.d("LoginReport", "======> analysis target: " + key);

            List<LogSession.LogEntry> list = value.entries;
            int listSize = list.size();

            // A fresh session under the report key, so the input sessions are only read, never
            // added to.
            LogSession subLoginCost = new LogSession(key);

            boolean hasStart = false;
            boolean hasEnd = false;
            for (int i = 0; i < listSize; i++) {
                LogSession.LogEntry entry = list.get(i);
                if (entry == null) {
                    continue;
                }
                long time = entry.time;
                String content = entry.message;

                if (TextUtils.isEmpty(content)) {
                    continue;
                }

                if (!hasStart && content.startsWith("[START]")) {
                    hasStart = true;
                    subLoginCost.addWithTime(time, content);
                    LogUtil.d("LoginReport", "START: " + time + " : " + content);

                } else if (hasStart && !hasEnd && content.contains(sizeMarker)) {
                    subLoginCost.addWithTime(time, content);
                    LogUtil.d("LoginReport", "SIZE: " + time + " : " + content);

                } else if (!hasEnd && content.startsWith("[END]")) {
                    hasEnd = true;
                    subLoginCost.addWithTime(time, content);
                    LogUtil.d("LoginReport", "END: " + time + " : " + content);
                }
            }

            if (hasStart && hasEnd) {
                adLogTable.put(key, subLoginCost);

            } else {
                LogUtil.e("LoginReport", "analysis bad case. " + key);
            }
        }

        // Empties the intermediate map; the returned map holds only the new sessions.
        unsortList.clear();

        int adLogTableSize = adLogTable.size();
        LogUtil.d("LoginReport", "fixed size: " + adLogTableSize);
        if (adLogTableSize <= 0) {
            return null;
        } else {
            return adLogTable;
        }
    }

}
