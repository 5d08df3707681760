/*
 * Keeps one SQLCipher-encrypted SQLite database for each user and template, builds its schema from
 * a caller-supplied map of version to SQL scripts, and runs SQL sent by callers, answering with
 * fastjson objects that carry code, message and data fields. A caller constructs the helper and
 * calls openDatabase, which derives the key and lets the open helper run onCreate or onUpgrade. It
 * then sends statements, singly or as a SqlBatch, through executeMultiSql, which routes each one
 * to query, execInsertSql or execSql by its declared type. Failures while building the schema or
 * opening are kept in status and errorDetail for the getters.
 */
package com.baidu.hi.webapp.database;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.mail.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Holds the open connection in the database field, so every query and exec method depends on
 * openDatabase having succeeded first.
 */
public class WebAppDatabase extends SQLiteOpenHelper {
    /**
     * SqlStatement.validate accepts a statement type only if it matches one of these five verbs,
     * ignoring case.
     */
    final static String[] sqlVerbs = {// List of SQL verbs we support 
        "insert", "select", "delete", "update", "drop"
    };
    private final Context mContext;
    /**
     * Maps each schema version to its ordered SQL scripts. onCreate runs all of them and onUpgrade
     * runs those above the old version, both in the map's iteration order, so the caller must
     * supply a map ordered by version.
     */
    private final Map<Integer, List<String>> initSqlByVersion;
    private final String databaseName;
    private SQLiteDatabase database;
    /**
     * 0 after onCreate ran every script, -2 when a schema script failed, -1 when opening failed
     * for another reason, and 0 by default when the file already existed and onCreate never ran.
     */
    private int status;
    /**
     * Either JSON with the failing version and statement counter, or the exception text from a
     * failed open.
     */
    private String errorDetail;
    private final String userId;
    /**
     * Lets validate recognise statements beginning with "insert or replace" followed by
     * whitespace, in any case.
     */
    final static Pattern insertOrReplacePattern =
            Pattern.compile("^insert\\s+or\\s+replace\\s+", Pattern.CASE_INSENSITIVE);
    private final AtomicInteger referenceCount = new AtomicInteger(0);
    /**
     * Matches a single backslash; escapeValue uses it to double every backslash in string column
     * values.
     */
    private final Pattern backslashPattern = Pattern.compile("\\\\");

    public WebAppDatabase(long templateId, String userId, int version, Map<Integer, List<String>> initSqlByVersion) {
        // The file name and the helper name are built the same way, so userId "42" and templateId
        // 7 give "webapp_42_7"; databaseName repeats it so deleteDatabase and the encrypted-file
        // drop can find the file.
        super(HiApplication.context, "webapp_" + userId + "_" + templateId, null,
                version, cipherHook);
        this.userId = userId;
        this.databaseName = "webapp_" + userId + "_" + templateId;

        this.initSqlByVersion = initSqlByVersion;
        mContext = HiApplication.context;
        LogUtil.i("WebAppDatabase", "CipherDB::WebAppDatabase() " + userId + "_" + templateId);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.d("WebAppDatabase", "onCreate()");
        // With no scripts, the database is created empty and status keeps its default of 0.
        if (this.initSqlByVersion.isEmpty()) {
            LogUtil.e("WebAppDatabase", "onCreate empty init sql");
            return;
        }
        int version = -1;
        int index = -1;
        // Any failing script stops the remaining ones, but the exception is swallowed, so the file
        // stays with a partial schema and only status -2 records it.
        try {
            for (Map.Entry<Integer, List<String>> versionSql : this.initSqlByVersion.entrySet()) {
                version = versionSql.getKey();
                for (String sql : versionSql.getValue()) {
                    LogUtil.d("WebAppDatabase", "onCreate init version:" + version + " sql:" + sql);
                    // index counts statements across all versions and is raised before the exec,
                    // so it names the failing statement: with two scripts in v1 and a failure on
                    // the first script of v2, the result is {"version":"v2","index":2}.
                    index += 1;
                    db.execSQL(sql);
                }
            }
            status = 0;
        } catch (Exception e) {
            status = -2;
            JSONObject json = new JSONObject();
            json.put("version", "v" + version);
            json.put("index", index);
            errorDetail = json.toString();
            LogUtil.e("WebAppDatabase", "onCreate-execSQL", e);
        }
        // Runs whether or not the scripts succeeded.
        db.setLockingEnabled(false);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d("WebAppDatabase", "onUpgrade() " + oldVersion);
        int version = -1;
        int index = -1;
        try {
            // Only versions above oldVersion run: upgrading from 2 with keys 1, 2 and 3 runs only
            // version 3's scripts.
            for (Map.Entry<Integer, List<String>> versionSql : this.initSqlByVersion.entrySet()) {
                version = versionSql.getKey();
                if (version > oldVersion) {
                    for (String sql : versionSql.getValue()) {
                        db.execSQL(sql);
                        index += 1;
                    }
                }
            }
        } catch (Exception e) {
            status = -2;
            JSONObject json = new JSONObject();
            json.put("version", "v" + version);
            json.put("index", index);
            errorDetail = json.toString();
            LogUtil.e("WebAppDatabase", "onUpgrade-execSQL" + version + ":" + index);
            // Rethrowing makes getWritableDatabase fail, so openDatabase catches it. Because
            // status is already -2 there, that method keeps this errorDetail instead of
            // overwriting it with the exception text.
            throw new SQLException("onUpgrade-execSQL" + version + ":" + index);
        }
    }


    public SQLiteDatabase openDatabase() throws SQLException {
        LogUtil.d("WebAppDatabase", "open");
        // Reopens only when there is no connection or it was closed, so repeated calls reuse one
        // handle.
        if (this.database == null || !this.database.isOpen()) {
            try {
                // The key is the common database key followed by userId, so each user's files use
                // their own key.
                database = getWritableDatabase(CipherDbLogic.getCommonDbKey() + userId);
            } catch (SQLException e) {
                LogUtil.e("WebAppDatabase", "Open Fail. " + e.getMessage());
                // A key mismatch or a corrupt file gives this message; the file is then dropped so
                // that a later open can create it again from the init scripts.
                if (e.getMessage().startsWith("file is encrypted or is not a database"))
                    CipherDbLogic.getInstance().dropWebAppEncryptedDb(databaseName);
                if (status != -2) {
                    status = -1;
                    errorDetail = e.toString();
                }
            }
        }
        LogUtil.d("WebAppDatabase", "open end");
        // On failure this returns whatever the field already held, which is null if no open has
        // ever succeeded.
        return database;
    }

    /**
     * Returns -2 without touching json when nothing is open, -1 after writing code 400 on any
     * error, and 0 after writing code 200 with one JSON object per row.
     */
    public int query(String sql, JSONObject json) {
        LogUtil.d("WebAppDatabase", "queryData: " + (database == null ? "null" : "not null"));
        int ret = -1;

        if (this.database == null) {
            ret = -2;
        } else {
            LogUtil.d("WebAppDatabase", "queryData");
            Cursor c  = null;
            JSONArray itemsArray = new JSONArray();
            try {
                c = database.rawQuery(sql, null);
                while (c.moveToNext()) {
                    JSONObject jsonItem = new JSONObject();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        // The numeric cases are the cursor's field-type codes; NULL columns are
                        // left out of the row object entirely rather than written as null.
                        switch (c.getType(i)) {
                        case 0: // Null;
                            break;
                        case 1: // Integer;
                            jsonItem.put(c.getColumnName(i), c.getLong(i));
                            break;
                        case 2: // Float;
                            jsonItem.put(c.getColumnName(i), c.getDouble(i));
                            break;
                        case 3: // String;
                            // Text values have their backslashes doubled before they go into the
                            // result.
                            jsonItem.put(c.getColumnName(i), escapeValue(c.getString(i)));
                            break;
                        case 4: // Blob
                            jsonItem.put(c.getColumnName(i), c.getBlob(i));
                            break;
                        default:
                            break;
                        }
                    }
                    itemsArray.add(jsonItem);
                }
                LogUtil.d("WebAppDatabase", "queryData end");
                ret = 0;
            } catch (Exception e) {
                LogUtil.e("WebAppDatabase", "queryData", e);
                json.put("code", 400);
                json.put("message", "error");
                ret = -1;
            } finally {
                if (c != null)
                    c.close();
            }

            // The success fields are written only after the cursor has been read fully, so a
            // failure partway through never leaves partial data in json.
            if (ret == 0) {
                json.put("code", 200);
                json.put("data", itemsArray);
                json.put("message", "success");
                LogUtil.d("WebAppDatabase", "queryData end:" + json.toJSONString());
            }
        }
        return ret;
    }

    /**
     * Writes code 200 with an empty data array on success and returns 0. When no database is open,
     * nothing runs and the same success response is written.
     */
    public int execSql(String sql, JSONObject json) {
        LogUtil.d("WebAppDatabase", "execSQL");
        int ret = 0;
        if (database != null) {
            try {
                database.execSQL(sql);
            } catch (SQLException e) {
                LogUtil.e("WebAppDatabase", "execSQL", e);
                json.put("code", 400);
                json.put("message", "error");
                ret = -1;
            }
        }
        if (ret == 0) {
            json.put("code", 200);
            json.put("message", "success");
            json.put("data", new JSONArray());
            LogUtil.d("WebAppDatabase", "execSQL end " + json);
        }
        return ret;
    }
    
    /**
     * Same flow as execSql, but on success data holds a single element, the rowid from
     * last_insert_rowid() on this connection, or -1 if that lookup fails.
     */
    public int execInsertSql(String sql, JSONObject json) {
        LogUtil.d("WebAppDatabase", "execInsertSQL");
        int ret = 0;
        if (database != null) {
            try {
                database.execSQL(sql);
            } catch (SQLException e) {
                LogUtil.e("WebAppDatabase", "execSQL", e);
                json.put("code", 400);
                json.put("message", "error");
                ret = -1;
            }
        }
        if (ret == 0) {
            long lastInsertId = lastInsertId();

            json.put("code", 200);
            json.put("message", "success");
            JSONArray array = new JSONArray();
            array.add(lastInsertId);
            json.put("data", array);
            LogUtil.d("WebAppDatabase", "execSQL end " + json);
        }
        return ret;
    }
    

    /**
     * Returns -2 only when nothing is open; otherwise it returns 0 even when statements fail,
     * because failures are reported inside the JSON appended to response.
     */
    public int executeMultiSql(SqlBatch sqlBatch, StringBuilder response) {
        LogUtil.d("WebAppDatabase", "execMultisql: " + (database == null ? "null" : "not null"));
        int ret = 0;
        if (this.database == null) {
            ret = -2;
        } else {
            // In a transaction, endTransaction without setTransactionSuccessful rolls back every
            // statement run so far in the batch.
            if (sqlBatch.isTransactional())
                database.beginTransaction();
            JSONArray array = new JSONArray();
            // Slot i holds i if statement i failed and -1 otherwise, which lets errorIndex be
            // built in batch order.
            int exceptionIndex[] = new int[sqlBatch.size()];
            for (int i = 0; i < sqlBatch.size(); i++) {
                exceptionIndex[i] = -1;
            }
            for (int i = 0; i < sqlBatch.size(); i++) {
                JSONObject json = new JSONObject();
                array.add(json);
                SqlStatement statement = sqlBatch.get(i);
                LogUtils.d("WebAppDatabase", "execMultisql:" + statement.getSql());
                if ("select".equalsIgnoreCase(statement.getType())) {
                    int _ret = query(statement.getSql(), json);
                    if (_ret != 0) {
                        exceptionIndex[i] = i;
                        ret = _ret;
                        // A transactional batch stops at the first failure, so later statements
                        // never run. A plain batch goes on and may record several failures.
                        if (sqlBatch.isTransactional())
                            break;
                    }
                } else if ("insert".equalsIgnoreCase(statement.getType())) {
                    int _ret = execInsertSql(statement.getSql(), json);
                    if (_ret != 0) {
                        exceptionIndex[i] = i;
                        ret = _ret;
                        if (sqlBatch.isTransactional())
                            break;
                    }
                } else {
                    int _ret = execSql(statement.getSql(), json);
                    if (_ret != 0) {
                        exceptionIndex[i] = i;
                        ret = _ret;
                        if (sqlBatch.isTransactional())
                            break;
                    }
                }
            }
            if (sqlBatch.isTransactional()) {
                if (ret == 0)
                    database.setTransactionSuccessful();
                database.endTransaction();
            }
            JSONObject responseJson = new JSONObject();
            if (ret == 0) {
                responseJson.put("code", 200);
                responseJson.put("data", array);
                responseJson.put("message", "success");
            }
            else {
                responseJson.put("code", 400);
                responseJson.put("message", "error");
                JSONArray exceptionIndexs = new JSONArray();
                // Example: in a transactional batch of three where statement 1 fails, data is
                // emptied because the results were rolled back, and errorIndex is [1]. In a plain
                // batch, data keeps all three per-statement objects and errorIndex lists every
                // failure.
                if (sqlBatch.isTransactional()) {
                    array.clear();
                    responseJson.put("data", array);
                    for (int anExceptionIndex : exceptionIndex) {
                        if (anExceptionIndex != -1) {
                            exceptionIndexs.add(anExceptionIndex);
                            break;
                        }
                    }
                }
                else {
                    responseJson.put("data", array);
                    for (int anExceptionIndex : exceptionIndex) {
                        if (anExceptionIndex != -1)
                            exceptionIndexs.add(anExceptionIndex);
                    }
                }
                responseJson.put("errorIndex", exceptionIndexs);
            }
            response.append(responseJson.toJSONString());

            LogUtil.d("WebAppDatabase", "execMultisql end:" + response);
            // Resets the error code so that callers look at the JSON, not the return value, for
            // statement failures.
            ret = 0;
        }

        return ret;
    }

    @Override
    public void close() throws SQLException {
        if (this.database != null && this.database.isOpen()) {
            database.close();
            // Clearing the field makes the next openDatabase call open a fresh connection.
            database = null;
        }
    }

    static public void clearAllCache() {
        LogUtil.d("WebAppDatabase", "CipherDB::clearAllDBCache");
    }


    /**
     * Shared by every instance and passed to the open helper, so all databases here use the same
     * key-derivation settings.
     */
    private static final SQLiteDatabaseHook cipherHook = new SQLiteDatabaseHook() {

        @Override
        public void preKey(SQLiteDatabase db) {
            LogUtil.d("WebAppDatabase", "CipherDB::preKey");
            // Runs before the key is applied, so the key derivation for this connection uses 4000
            // iterations.
            db.rawExecSQL("PRAGMA cipher_default_kdf_iter = 4000;");
        }
        @Override
        public void postKey(SQLiteDatabase db) {
            LogUtil.d("WebAppDatabase", "CipherDB::postKey");
        }
    };

    public int getStatus() {
        return status;
    }
    
    public String getErrorDetail() {
        return errorDetail;
    }

    public void deleteDatabase() {
        // Finds the file by the same name used to create it, through the context's database
        // directory.
        File file = mContext.getDatabasePath(databaseName);
        if (file.exists()) {
            boolean deleted = file.delete();
            LogUtils.d("WebAppDatabase", "deleteDatabase:" + file.getAbsolutePath() + ":" + deleted);
        }
    }

    public void incrementReference() {
        LogUtil.d("WebAppDatabase", "incrementRefence:" + databaseName + "," + referenceCount);
        referenceCount.incrementAndGet();
    }

    /**
     * Doubles backslashes only, as JBUtils.toJsObject asks of its callers when the result goes to
     * the page; quotes are escaped by the JSON serialization and the bridge.
     */
    private String escapeValue(String s) {
        // The replacement string is two escaped backslashes, so "a\b" becomes "a\\b".
        String out = backslashPattern.matcher(s).replaceAll("\\\\\\\\");
        return out;
    }

    private int lastInsertId() {
        int lastInsertId = -1;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT last_insert_rowid()", null);
            // Returns -1 when the query yields no row or throws; the finally block closes the
            // cursor in every case.
            if (cursor != null && cursor.moveToFirst()) {
                lastInsertId = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            LogUtil.d("WebAppDatabase", "getlastInsertId", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return  lastInsertId;
    }

    /**
     * Holds statements in the order they were added; executeMultiSql runs them in that order.
     */
    public static class SqlBatch {
        public void add(SqlStatement statement) {
            statements.add(statement);
        }

        SqlStatement get(int position) {
            // Out-of-range positions give null rather than an exception.
            if (position >= 0 && position < statements.size()) {
                return statements.get(position);
            } else {
                return null;
            }
        }

        int size() {
            return statements.size();
        }

        boolean isTransactional() {
            return inTransaction;
        }

        public void setTransactional(boolean isTransactional) {
            inTransaction = isTransactional;
        }

        private final ArrayList<SqlStatement> statements = new ArrayList<>();
        /**
         * Defaults to false, so a batch runs statement by statement unless setTransactional(true)
         * is called.
         */
        private boolean inTransaction;
    }

    public static class SqlStatement {
        private String type;
        private String mSql;
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSql() {
            return mSql;
        }

        public void setSql(String sql) {
            this.mSql = sql;
        }

        /**
         * Requires non-empty SQL that is longer than its type, and a type that is one of sqlVerbs.
         * The SQL must start with the type, case-insensitively, or match the insert-or-replace
         * pattern under the verb at index 3. Example: type "select" with "SELECT * FROM t" is
         * valid, while type "drop" with SQL "drop" fails the length check.
         */
        public boolean validate() {
            boolean valid = false;
            if ((!TextUtils.isEmpty(mSql)) && (!TextUtils.isEmpty(type))) {
                if (mSql.length() > type.length()) {
                    final Matcher m = insertOrReplacePattern.matcher(mSql);
                    if ((type.equalsIgnoreCase(mSql.substring(0, type.length()))) ||
                            (m.find() && type.equalsIgnoreCase(sqlVerbs[3]))) { // this is: INSERT OR REPLACE
                        for (String entry : sqlVerbs) {
                            if (entry.equalsIgnoreCase(type)) {
                                valid = true;
                                break;
                            }
                        }
                    }
                }
            }
            return valid;
        }
    }
}
