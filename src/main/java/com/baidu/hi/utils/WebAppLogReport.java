/*
 * Singleton report that turns timing logs of web app load stages into one JSON upload. Callers
 * first set the page URL, app name, agent id and HTTP code through the setters, then pass the
 * whole log table to reportLogTable. A pool task stores the "WebApp log" sub-table in logTable
 * under uploadLock and hands this instance to LogReporter. getContent then runs analyzeTargets,
 * which keeps the known stages in begin-time order with their START/SIZE/END entries.
 * buildReportJson combines those stages with inherited device and network fields into a head/body
 * JSON string.
 */
package com.baidu.hi.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.debug.LogSession;
import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.entity.UserAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * WebApp 加载阶段耗时上报
 */

public class WebAppLogReport extends LocalLog {

    private static final String TAG = "WebAppLogReport";

    private int mType = 0;

    private long timestamp;


    private String appName;
    private String pageUrl;
    private String agentId;
    private long sessionId;
    private int httpCode;

    /**
     * Replaced by each upload task just before reporting and read by getContent. It is null until
     * the first upload and also when the incoming table has no "WebApp log" entry.
     */
    private Hashtable<String, LogSession> logTable = null;

    /**
     * Held across both the assignment to logTable and the report, so one queued task cannot swap
     * the table while another is reporting.
     */
    private final Object uploadLock = new Object();

    // 阶段名字
    private static final String reportKeys[] = {"decrypt_url", "start_webapp", "click_app", "init_webcore", "url_load", "load_js"};
    /**
     * Parallel to reportKeys: reportNames[i] is the session name looked up in the incoming table,
     * and reportKeys[i] is the stage name written to the JSON. For example, "loadURL" is reported
     * as "url_load".
     */
    private static final String reportNames[] = {"decryptURL", "startWebApp", "clickApp", "initWebCore", "loadURL", "loadJS"};


    /**
     * Volatile so the double-checked lock in getInstance never publishes a partly built instance.
     */
    private static volatile WebAppLogReport instance = null;

    public static WebAppLogReport getInstance() {
        if (instance == null) {
            synchronized (WebAppLogReport.class) {
                if (null == instance) {
                    instance = new WebAppLogReport();
                }
            }
        }

        return instance;
    }


    private WebAppLogReport() {
        setLogType(4);
    }


    // 是否上传日志判定
    private boolean isReportEnabled() {
        // Returns true unconditionally, so reportLogTable never stops at this check.
        return true;
    }


    public void setPageUrl(String url) {
        pageUrl = url;
    }


    public void setAppName(String name) {
        this.appName = name;
    }

    public void setType(int type) {
        this.mType = type;
    }


    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    /**
     * 获取agentId
     *
     * @return agentId
     */
    private String getAgentId() {
        return this.agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    private int getHttpCode() {
        return this.httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }


    /**
     * Synchronized on the instance. It only queues the upload, so it returns before the report is
     * built. A null or empty table is logged and nothing is queued.
     */
    public synchronized void reportLogTable(Hashtable<String, Hashtable<String, LogSession>> table) {
        LogUtil.d(TAG, "====== reportWebAppCastSync ======");
        if (table == null || table.isEmpty()) {
            LogUtil.w(TAG, "log table unavailable.");
            return;
        }

        // Captured here, on the caller's thread. If the key is absent this is null, and the report
        // later builds no JSON.
        final Hashtable<String, LogSession> webAppTable = table.get("WebApp log");
        if (!isReportEnabled()) {
            return;
        }

        // The upload runs off the caller's thread and reads the shared singleton, so each task
        // sets its own table under the upload lock before reporting.
        ThreadPoolManager
                .getInstance()
                .addTask(
                        new Runnable() {
                            @Override
                            public void run() {
                                synchronized (uploadLock) {
                                    logTable = webAppTable;
                                    LogReporter.getInstance().reportLogDirect(WebAppLogReport.getInstance());
                                    // Resets the inherited content after each report, so the next
                                    // task starts without a leftover result.
                                    clearContent();
                                }
                            }
                        }
                );
    }


    @Override
    public String getContent() {
        // Returns null when no stage has both a START and an END entry, or when no target session
        // matches.
        HashMap<String, LogSession> analyzed = analyzeTargets(logTable);
        String json = buildReportJson(analyzed);
        LogUtil.d(TAG, "getContent: " + json);
        return json;
    }


    void clearContent() {
        content = null;
    }


    private String buildReportJson(HashMap<String, LogSession> table) {
        if (table == null || table.size() == 0) {
            LogUtil.w(TAG, "target log table unavailable.");
            return null;
        }

        // Without an application context, no report is built.
        if (HiApplication.context == null) {
            return null;
        }

        JSONObject rootObj = new JSONObject();

        // head info
        JSONObject headObj = new JSONObject();
        headObj.put("action", "webapp_cost");
        // The client version, platform, APN, corp id and network fields are inherited from
        // LocalLog.
        headObj.put("client_version", ver);
        headObj.put("client_platform_id", platform);
        headObj.put("action_time", System.currentTimeMillis());

        UserAccount user = AccountUtil.getInstance().getNowUser();
        // Reports the user id as a Long when a user is logged in, otherwise as an empty string.
        Object uid = user != null ? Long.valueOf(user.imid) : "";
        headObj.put("user_id", uid);
        headObj.put("apn", apn);
        headObj.put("corp_id", corpId);
        headObj.put("network_type", networkType);
        // The network name is added only for network type 2.
        if (2 == networkType) {
            headObj.put("network_name", networkName);
        }

        headObj.put("app_status", appStatus);
        headObj.put("visible_ip", getVisibleIp());
        headObj.put("device", device);
        headObj.put("inner", getInner());
        headObj.put("device_imei", getImei());
        rootObj.put("head", headObj);

        // body
        JSONObject bodyObj = new JSONObject();
        bodyObj.put("agent_id", getAgentId());
        bodyObj.put("name", appName);
        bodyObj.put("url", pageUrl);

        // app_load_stage
        JSONArray array = new JSONArray();
        Set<String> keys = table.keySet();
        // Iteration follows the begin-time order set by the LinkedHashMap from analyzeTargets, so
        // the stages appear in that order in app_load_stage.
        for (String target : keys) {

            LogSession session = table.get(target);
            if (session == null) {
                continue;
            }

            LogUtil.d(TAG, "======> split target: " + target);
            List<LogSession.LogEntry> logs = session.entries;
            int logSize = logs.size();

            JSONObject item = new JSONObject();
            JSONObject paramItem = new JSONObject();
            long beginTime = 0L;
            long endTime = 0L;
            boolean isBeginLegal = false;
            boolean isEndLegal = false;
            for (int i = 0; i < logSize; ++i) {
                LogSession.LogEntry entry = logs.get(i);
                if (entry == null) {
                    continue;
                }

                long time = entry.time;
                String msg = entry.message;
                if (TextUtils.isEmpty(msg)) {
                    continue;
                }

                // Only the first [START] entry sets the start time. Any later [START] entries fall
                // through to the other checks.
                if (!isBeginLegal && msg.startsWith("[START]")) {
                    beginTime = time;
                    item.put("start", beginTime);
                    isBeginLegal = true;
                    LogUtil.d(TAG, "START: " + time + " : " + msg);
                    continue;
                }

                // SIZE entries count only between START and END. Each adds its leading number to a
                // running "count". For example, "12[SIZE]" and then "30[SIZE]" give 12 and then
                // 42.
                if (isBeginLegal && !isEndLegal && msg.contains("[SIZE]")) {
                    LogUtil.d(TAG, "SIZE: " + time + " : " + msg);
                    int lastCount = 0;
                    if (paramItem.size() > 0) {
                        // "count" is read only once paramItem holds it, because its first put
                        // happens only on a positive total.
                        lastCount = paramItem.getIntValue("count");
                    }

                    int sizeInt = 0;
                    try {
                        // The text before the marker is parsed. A non-numeric or empty prefix
                        // leaves sizeInt at 0, so only the previous count is kept.
                        sizeInt = Integer.valueOf(msg.substring(0, msg.indexOf("[SIZE]")));
                    } catch (Exception e) {
                        LogUtil.d(TAG, "number convert exception");
                    }
                    sizeInt = sizeInt + lastCount;
                    // A total of zero or less stores nothing, so "count" stays absent or
                    // unchanged.
                    if (sizeInt <= 0) {
                        continue;
                    }

                    paramItem.put("count", sizeInt);
                    continue;
                }

                // Only the first [END] entry sets the end time. SIZE entries after it are ignored.
                if (!isEndLegal && msg.startsWith("[END]")) {
                    isEndLegal = true;
                    endTime = time;
                    item.put("end", endTime);
                    LogUtil.d(TAG, "END: " + time + " : " + msg);
                }
            }

            // stage_name
            item.put("stage_name", target);

            // Stages without both markers are dropped from the array, even though stage_name was
            // already set on the item.
            if (!isBeginLegal || !isEndLegal) {
                LogUtil.e(TAG, "split bad case. " + target);
                continue;
            }

            // param
            if (paramItem.size() > 0) {
                item.put("param", paramItem);
            }

            // param/http_code, reset url for url_load stage
            if (target.equals("url_load")) {
                // For url_load, "param" becomes the page URL string and replaces any count object
                // set just above.
                item.put("param", pageUrl);

                if (httpCode == 0) {
                    // A code of 0 is reported as 200. The change is written to the field, so it
                    // persists for later reports.
                    httpCode = 200;
                }

                item.put("http_code", getHttpCode());
            }

            array.add(item);
        }

        bodyObj.put("app_load_stage", array);
        rootObj.put("body", bodyObj);
        return rootObj.toJSONString();
    }


    /**
     * Works in three steps: it selects the known sessions under their stage names, sorts them by
     * begin time, and keeps a trimmed copy of each session that has both a START and an END entry.
     * Returns null when the input is empty or when any step leaves nothing.
     */
    private HashMap<String, LogSession> analyzeTargets(Hashtable<String, LogSession> table) {
        if (table == null || table.size() == 0) {
            LogUtil.w(TAG, "sub log table unavailable.");
            return  null;
        }

        HashMap<String, LogSession> subTable = new LinkedHashMap<String, LogSession>();
        // Sessions whose name is not in reportNames are ignored, and the missing names are simply
        // skipped.
        for (int key = 0; key < reportKeys.length; ++key) {
            LogSession session = table.get(reportNames[key]);
            if (session != null) {
                subTable.put(reportKeys[key], session);
            }
        }

        // sort sub table
        List<Map.Entry<String, LogSession>> subEntryList = new ArrayList<Map.Entry<String, LogSession>>(subTable.entrySet());
        // Orders entries by ascending getBeginTime.
        Collections.sort(subEntryList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((Map.Entry<String, LogSession>)o1, (Map.Entry<String, LogSession>)o2);
            }

            public int compareEntries(Map.Entry<String, LogSession> aEntry, Map.Entry<String, LogSession> bEntry) {
                if (aEntry == null || bEntry == null) {
                    return -1;
                }

                long a = aEntry.getValue().getBeginTime();
                long b = bEntry.getValue().getBeginTime();
                return a > b ? 1 : -1;
            }
        });


        // Reinserted into the same LinkedHashMap so that its iteration follows the sorted list.
        subTable.clear();
        for (Map.Entry<String, LogSession> entry : subEntryList) {
            subTable.put(entry.getKey(), entry.getValue());
        }


        int subTableSize = subTable.size();
        LogUtil.d(TAG, "analysis size: " + subTableSize);
        if (subTableSize <= 0) {
            return null;
        }

        HashMap<String, LogSession> validTable = new LinkedHashMap<String, LogSession>();
        for (String target : subTable.keySet()) {
            LogSession session = subTable.get(target);
            if (session == null) {
                continue;
            }

            LogUtil.d(TAG, "======> analysis target: " + target);
            List<LogSession.LogEntry> logs = session.entries;
            int logSize = logs.size();

            // Holds only the first START entry, the SIZE entries between START and END, and the
            // first END entry. buildReportJson later reads this same pattern.
            LogSession fixedSession = new LogSession(target);
            boolean isBeginLegal = false;
            boolean isEndLegal = false;
            for (int i = 0; i < logSize; ++i) {
                LogSession.LogEntry entry = logs.get(i);
                if (entry == null) {
                    continue;
                }

                long time = entry.time;
                String msg = entry.message;
                if (TextUtils.isEmpty(msg)) {
                    continue;
                }

                if (!isBeginLegal && msg.startsWith("[START]")) {
                    isBeginLegal = true;
                    fixedSession.addWithTime(time, msg);
                    LogUtil.d(TAG, "START: " + time + " : " + msg);
                    continue;
                }

                if (isBeginLegal && !isEndLegal && msg.contains("[SIZE]")) {
                    fixedSession.addWithTime(time, msg);
                    LogUtil.d(TAG, "SIZE: " + time + " : " + msg);
                    continue;
                }

                if (!isEndLegal && msg.startsWith("[END]")) {
                    isEndLegal = true;
                    fixedSession.addWithTime(time, msg);
                    LogUtil.d(TAG, "END: " + time + " : " + msg);
                }
            }

            // A session missing either marker is left out here, before buildReportJson checks it
            // again.
            if (!isBeginLegal || !isEndLegal) {
                LogUtil.e(TAG, "analysis bad case. " + target);
                continue;
            }

            validTable.put(target, fixedSession);
        }

        subTable.clear();
        subTableSize = validTable.size();
        LogUtil.d(TAG, "fixed size: " + subTableSize);
        if (subTableSize <= 0) {
            return null;
        }

        return validTable;
    }
}
