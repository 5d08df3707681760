/*
 * Keeps one manager instance that opens, tracks and runs SQL against named web-app databases, each
 * a WebAppDatabase held in a map keyed by database name. Callers first call init, whose JSON
 * parameters give per-version SQL lists; it parses them on the calling thread, then opens the
 * database in a submitted task under the manager's lock and reports through InitCallback. exec and
 * execMulti parse a single statement or a batch the same way, look the database up under that
 * lock, run the SQL outside it and hand JSON text to ExecCallback. init, exec and execMulti return
 * 0 when their parameters parse and 1 when they do not; later failures arrive only through the
 * callbacks.
 */
package com.baidu.hi.webapp.core.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.webapp.database.WebAppDatabase;
import com.baidu.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * 管理webapp打开的数据库，并执行SQL
 */
public class WebAppDbManager {

    private static final String TAG = "WebAppDbManager";

    /**
     * Created lazily by the first getInstance call and shared after that; the private constructor
     * keeps other code from making another instance.
     */
    private static WebAppDbManager instance;

    private WebAppDbManager(){}

    public static WebAppDbManager getInstance() {
        if (instance == null) {
            instance = new WebAppDbManager();
        }
        return instance;
    }

    // 以dbName为键的已打开的数据库
    final Map<String, WebAppDatabase> databases = new HashMap<>();

    /**
     * Name of the database most recently handled by an init task, written inside the synchronized
     * block before the new database is built from it.
     */
    String dbName;

    /**
     * 打开一个连接
     * @param appUid 用户uid
     * @param dbName 数据库名字
     * @param initParams 参数：{reset:true, sql:{v1:[数组], v2:[数组]}}
     * @param initCallback 异步结果回调
     * @return 0：同步返回正常，1：同步返回异常
     */
    public int init(final long appUid, final String dbName, final String initParams, final InitCallback initCallback) {
        // A 0 here only means the parameters parsed and the task was submitted; whether the
        // database opened is reported later through initCallback.
        int statusCode = 0;
        LogUtils.d(TAG, "init:" + initParams);
        // 检查并处理参数
        final InitParameters parameters = parseInitParameters(initParams);
        // Bad JSON, a missing reset or sql key, a key not shaped like v1 or v2, or no versions at
        // all end up here, and no callback is invoked.
        if (parameters == null) {
            statusCode = 1;
            LogUtils.e(TAG, "init: bad parameters");
        } else {
            ThreadPoolManager.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d(TAG, "init task synchronized start");
                    // The whole open sequence runs under the manager's lock, so two init tasks for
                    // one name cannot both create and register a database, and exec lookups wait
                    // until it finishes.
                    synchronized (WebAppDbManager.this) {
                        LogUtils.d(TAG, "init task start");
                        WebAppDbManager.this.dbName = dbName;
                        WebAppDatabase database = databases.get(dbName);
                        // An open database is reused unless reset is requested: with reset it is
                        // removed from the map and closed before a new one replaces it; without
                        // reset onSuccess fires at once and the supplied version SQL is not
                        // applied.
                        if (database != null) {
                            if (parameters.isReset()) {
                                LogUtils.d(TAG, "init already opened, close it");
                                databases.remove(dbName);
                                database.close();
                            } else {
                                LogUtils.d(TAG, "init already opened, return");
                                initCallback.onSuccess();
                                return;
                            }
                        }

                        database = new WebAppDatabase(appUid, WebAppDbManager.this.dbName,
                                parameters.getVersion(), parameters.getSqlsByVersion());
                        // Placed before openDatabase so the open works on the state the delete
                        // leaves behind.
                        if (parameters.isReset()) {
                            database.deleteDatabase();
                        }
                        try {
                            // Only a non-null open result together with status 0 registers the
                            // database in the map; each failure path below closes it instead, so
                            // nothing half-opened stays in the map.
                            if (database.openDatabase() != null && database.getStatus() == 0){
                                LogUtil.d(TAG, "init success");
                                databases.put(dbName, database);
                                initCallback.onSuccess();
                            } else if (database.getStatus() == -2){
                                LogUtil.d(TAG, "init fail");
                                database.close();
                                initCallback.onError(database.getStatus(), "error", database.getErrorDetail());
                            } else {
                                LogUtil.d(TAG, "init fail");
                                database.close();
                                initCallback.onError(database.getStatus(), database.getErrorDetail(), null);
                            }
                            LogUtils.d(TAG, "init task end");
                        } catch (Exception e) {
                            // An exception while opening is reported with whatever status and
                            // detail the database recorded, after it is closed.
                            LogUtils.d(TAG, "init task exception:", e);
                            database.close();
                            initCallback.onError(database.getStatus(), database.getErrorDetail(), null);
                        }
                    }
                }
            });
            LogUtils.d(TAG, "init end");
        }
        return statusCode;
    }


    /**
     * 执行SQL语句
     * @return 0：同步返回正常，1：同步返回异常
     */
    public int exec(final String dbName, final String execParams, final ExecCallback execCallback) {
        int statusCode = 0;
        LogUtils.d(TAG, "exec start");
        // 检查并处理参数
        final WebAppDatabase.SqlStatement statement = parseExecParameters(execParams);
        // statement is null when the JSON is unreadable or the statement fails validate; the
        // caller then gets 1 and no callback.
        if (statement == null) {
            statusCode = 1;
            LogUtils.e(TAG, "exec: db bad parameters");
        } else {
            ThreadPoolManager.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    WebAppDatabase database;
                    // Only the map lookup is locked; the SQL runs outside the lock, so a slow
                    // query does not hold up init tasks or other lookups.
                    synchronized (WebAppDbManager.this) {
                        database = databases.get(dbName);
                    }
                    // A name never opened, or one whose open failed, has no map entry and yields
                    // the error object with code 2 and message "Db closed".
                    if (database == null) {
                        LogUtils.d(TAG, "exec: db closed");
                        execCallback.onError(errorJson(2, "Db closed"));
                    } else {
                        // The type is matched case-insensitively: "select" goes to query, "insert"
                        // to execInsertSql, and any other text, such as update or delete, to
                        // execSql. A return of 0 means success, and retObject, filled by the
                        // database, becomes the callback payload in both outcomes.
                        final JSONObject retObject = new JSONObject();
                        // 判断是查询，还是插入，还是修改
                        if ("select".equalsIgnoreCase(statement.getType())) {
                            if (database.query(statement.getSql(), retObject) == 0) {
                                execCallback.onSuccess(retObject.toString());
                            } else {
                                execCallback.onError(retObject.toString());
                            }
                        } else if ("insert".equalsIgnoreCase(statement.getType())) {
                            if (database.execInsertSql(statement.getSql(), retObject) == 0) {
                                execCallback.onSuccess(retObject.toString());
                            } else {
                                execCallback.onError(retObject.toString());
                            }
                        } else {
                            if (database.execSql(statement.getSql(), retObject) == 0) {
                                execCallback.onSuccess(retObject.toString());
                            } else {
                                execCallback.onError(retObject.toString());
                            }
                        }
                    }
                }
            });
        }
        return statusCode;
    }

    /**
     * 执行SQL语句
     * {transaction:true,sqls:[{sql:"",type:""},{sql:"",type:""}]}
     * @return 0：同步返回正常，1：同步返回异常
     */
    public int execMulti(final String dbName, final String execParams, final ExecCallback execCallback) {
        int statusCode = 0;
        LogUtils.d(TAG, "exec start");
        // 检查并处理参数
        final WebAppDatabase.SqlBatch batch = parseMultiExecParameters(execParams);
        // Null for the same kinds of bad input as in exec, plus any batch entry that fails
        // validate or a missing sqls array.
        if (batch == null) {
            statusCode = 1;
            LogUtils.e(TAG, "exec: db bad parameters");
        } else {
            ThreadPoolManager.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    WebAppDatabase database;
                    synchronized (WebAppDbManager.this) {
                        database = databases.get(dbName);
                    }
                    if (database == null) {
                        LogUtils.d(TAG, "exec: db closed");
                        execCallback.onError(errorJson(2, "Db closed"));
                    } else {
                        // executeMultiSql fills this builder, and its text goes to the callback
                        // whether the call returns 0 or not.
                        final StringBuilder retObject = new StringBuilder();
                        if (database.executeMultiSql(batch, retObject) == 0) {
                            execCallback.onSuccess(retObject.toString());
                        } else {
                            execCallback.onError(retObject.toString());
                        }
                    }
                }
            });
        }
        return statusCode;
    }

    /**
     * Looks the database up without taking the manager's lock and raises its reference count; a
     * name that is not open is ignored silently.
     */
    public void addDatabaseRef(final String dbName) {
        LogUtil.d(TAG, "addDatabaseRef:" + dbName);
        WebAppDatabase database = databases.get(dbName);
        if (database != null) {
            database.incrementReference();
        }
    }

    /**
     * 解析InitParameters，格式：{reset:true, sql:{v1:[数组], v2:[数组]}}
     */
    private InitParameters parseInitParameters(String initParams) {
        InitParameters parameters = null;
        // Accepts only a lower-case v followed by one or more digits, such as v1 or v12; V1, a
        // bare v, or v1a are rejected.
        Pattern pattern = Pattern.compile("^v\\d+$");
        try {
            JSONObject jsonObject = JSON.parseObject(initParams);
            // Both keys must be present; a missing one returns null before anything else is
            // parsed.
            if (jsonObject == null || !jsonObject.containsKey("reset") || !jsonObject.containsKey("sql")) {
                return parameters;
            }

            boolean isReset = jsonObject.getBoolean("reset");
            JSONObject sqls = jsonObject.getJSONObject("sql");
            parameters = new InitParameters();
            parameters.setReset(isReset);
            String key = "";
            for (Map.Entry<String, Object> entry : sqls.entrySet()) {
                // key值为v1，v2
                key = entry.getKey();
                // One bad key aborts the whole parse with null, even when earlier keys were
                // accepted.
                if (pattern.matcher(key).find()) {
                    // Strips the leading v, so key v3 becomes version 3, mapped to its list of SQL
                    // strings.
                    parameters.putSqls(Integer.valueOf(key.substring(1)),
                            parseSqlList((JSONArray) entry.getValue()));
                } else {
                    // 出现不符合规则的，认为有问题
                    return null;
                }
            }
            // 当前版本以最大的为准，设置版本号
            if (!key.isEmpty()) {
                // key is non-empty only after at least one accepted entry; the version becomes the
                // largest number, so keys v1 and v3 give version 3, with both lists kept.
                parameters.setVersion(Collections.max(parameters.getSqlsByVersion().keySet()));
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "parseInitParameters", e);
            LogUtils.e(TAG, "parseInitParameters", e);
            // Malformed JSON yields null rather than a partly filled object.
            return null;
        }
        // An empty sql object passes the loop with no versions and is rejected here.
        if (!parameters.validate()) {
            parameters = null;
        }
        return parameters;
    }

    /**
     * 解析SQL语句数组
     */
    private List<String> parseSqlList(JSONArray arrays) {
        // Non-string elements such as numbers or nested objects are skipped, so ["create table
        // t(a)", 5] gives a one-element list.
        List<String> sablelistList = new ArrayList<>();
        for (Object object : arrays) {
            if (object instanceof String) {
                sablelistList.add((String) object);
            }
        }
        return sablelistList;
    }

    /**
     * 解析入参：格式{sql:"", type:""}
     */
    private WebAppDatabase.SqlStatement parseExecParameters(String execParams) {
        WebAppDatabase.SqlStatement statement = null;
        try {
            JSONObject jsonObject = JSON.parseObject(execParams);
            // A null parse result returns null at once, before a statement is built.
            if (jsonObject == null) {
                return statement;
            }
            statement = new WebAppDatabase.SqlStatement();
            statement.setSql(jsonObject.getString("sql"));
            statement.setType(jsonObject.getString("type"));
        } catch (JSONException e) {
            LogUtil.e(TAG, "parseExecParameters", e);
        }
        // Covers both a JSON error, which leaves statement null, and a statement whose sql or type
        // fails validate.
        if (statement == null || !statement.validate()) {
            statement = null;
        }
        return statement;
    }

    /**
     * 解析入参：{transaction:true,sqls:[{sql:"",type:""},{sql:"",type:""}]}
     */
    private WebAppDatabase.SqlBatch parseMultiExecParameters(String execParams) {
        WebAppDatabase.SqlBatch batch = null;
        try {
            JSONObject jsonObject = JSON.parseObject(execParams);
            if (jsonObject == null) {
                LogUtil.e(TAG, "parseMultiExecParameters no json obj");
            } else {
                batch = new WebAppDatabase.SqlBatch();
                batch.setTransactional(jsonObject.getBoolean("transaction"));
                JSONArray sqls = jsonObject.getJSONArray("sqls");
                if (sqls != null) {
                    for (Object sqlObj : sqls) {
                        // Array items that are not objects are skipped silently, but one object
                        // whose statement fails validate voids the whole batch.
                        if (sqlObj instanceof JSONObject) {
                            JSONObject sqlJO = (JSONObject)sqlObj;
                            WebAppDatabase.SqlStatement statement = new WebAppDatabase.SqlStatement();
                            statement.setSql(sqlJO.getString("sql"));
                            statement.setType(sqlJO.getString("type"));
                            if (!statement.validate()) {
                                LogUtil.e(TAG, "invalid params:" + sqlJO.toJSONString());
                                return null;
                            }
                            batch.add(statement);
                        }
                    }
                } else {
                    // A missing sqls array makes the batch null, whereas an empty array yields an
                    // empty, non-null batch.
                    LogUtil.e(TAG, "parseMultiExecParameters no sqls");
                    batch = null;
                }
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "parseMultiExecParameters", e);
        }
        return batch;
    }

    /**
     * 生成错误信息的JSON字符串
     */
    String errorJson(final int errCode, final String errMsg) {
        // Builds the payload for errors raised by the manager itself; errorJson(2, "Db closed")
        // gives an object with code 2 and message "Db closed".
        final JSONObject object = new JSONObject();
        object.put("code", errCode);
        object.put("message", errMsg);
        return object.toJSONString();
    }

    /**
     * Called from inside the submitted init task while the manager's lock is held.
     */
    public interface InitCallback {
        void onSuccess();
        void onError(int code, String message, String errorDetail);
    }

    /**
     * Both methods get JSON text: the database's own result for a run statement, or errorJson
     * output when the database is not open.
     */
    public interface ExecCallback {
        void onSuccess(String jsonStr);
        void onError(String jsonStr);
    }

    /**
     * Parsed form of init's JSON; the TreeMap keeps versions in ascending order, and version stays
     * -1 until parseInitParameters sets it to the largest key.
     */
    class InitParameters {
        private boolean reset;
        private final Map<Integer, List<String>> sqlsByVersion = new TreeMap<>();
        private int version = -1;

        boolean isReset() {
            return reset;
        }
        void setReset(boolean has) {
            reset = has;
        }
        Map<Integer, List<String>> getSqlsByVersion() {
            return sqlsByVersion;
        }
        void putSqls(int version, List<String> sqls) {
            sqlsByVersion.put(version, sqls);
        }
        void setVersion(int version) {
            this.version = version;
        }
        int getVersion() {
            return version;
        }
        /**
         * Valid only when at least one version with its SQL list was parsed.
         */
        boolean validate() {
            return !sqlsByVersion.isEmpty();
        }
    }
}
