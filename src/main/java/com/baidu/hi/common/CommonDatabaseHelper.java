/*
 * Opens and migrates the SQLCipher-encrypted "common_new" database, which holds the users and logo
 * tables, and manages the shared helper caches for it. SQLiteOpenHelper calls onCreate for a new
 * file, or onUpgrade when the stored version is below 20. dbHook sets the key-derivation iteration
 * count before each key is applied. getDatabase opens the file with the key from CipherDbLogic and
 * keeps the connection in a field until close or clearAllDBCache shuts it. onUpgrade relies on
 * switch fall-through, so every migration step from the stored version onward runs in order, and
 * hasColumn guards each ALTER.
 */
package com.baidu.hi.common;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.HiApplication;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.logo.LogoDbUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.db.AppLocalDao;

import java.util.Hashtable;
import java.util.Map;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CommonDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "CommonSQLHelper";

    public static final Object dbLock = new Object();

    private SQLiteDatabase database;

    /**
     * Synchronized maps from string keys to cached objects. clearAllDBCache closes any
     * CommonDatabaseHelper values found in helperCache and then empties both maps.
     */
    public static final Hashtable<String, Object> dbUtilsCache = new Hashtable<>();
    public static final Hashtable<String, Object> helperCache = new Hashtable<>();

    /**
     * Runs around the keying of each opened database. preKey executes before the key is set, so
     * the 4000-iteration count applies when the key is derived; postKey only logs.
     */
    private static final SQLiteDatabaseHook dbHook = new SQLiteDatabaseHook() {

        @Override
        public void preKey(SQLiteDatabase database) {
            LogUtil.d(TAG, "CipherDB::preKey");
            database.rawExecSQL("PRAGMA cipher_default_kdf_iter = " + 4000 + ";");
        }

        @Override
        public void postKey(SQLiteDatabase database) {
            LogUtil.d(TAG, "CipherDB::postKey");
        }
    };

    /**
     * The database file is "common_new", with no cursor factory and schema version 20. Raising
     * this number is what makes onUpgrade run on existing installs, and each new step needs its
     * own case there.
     */
    public CommonDatabaseHelper() {
        super(HiApplication.context, "common_new", null, 20,dbHook);
        LogUtil.d(TAG, "CipherDB::CommonSQLHelper()");
    }

    /**
     * 判断某个表是否存在某个字段
     */
    private boolean hasColumn(SQLiteDatabase database, String tableName, String columnName) {
        // Selecting with LIMIT 0 returns no rows but still exposes the column names, and
        // getColumnIndex yields -1 for an absent name. Any exception, for example from a missing
        // table, is printed and reported as false, so the caller then attempts an ALTER on that
        // table.
        Cursor cur = null;
        boolean hasColumn = false;
        try {
            checkTable(database, tableName);
            cur = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cur != null && cur.getColumnIndex(columnName) != -1) {
                hasColumn = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
        return hasColumn;
    }

    /**
     * Runs a one-row read of the table and discards the result. Failures are only printed, so it
     * never throws and does not change hasColumn's answer.
     */
    private void checkTable(SQLiteDatabase database, String tableName) {
        Cursor cur = null;
        try {
            cur = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 1 OFFSET 0", null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }
    }

    /**
     * Square brackets quote the column name, so ("users", "uid", "TEXT") gives "alter table users
     * add [uid] TEXT". Existing rows get NULL in the new column, which is why onUpgrade follows
     * most ALTERs with an update over all rows.
     */
    private String buildAddColumnSql(String tableName, String columnName, String columnType) {
        return ("alter table " + tableName + " add [" + columnName + "] " + columnType);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        LogUtil.d(TAG, "CipherDB::onCreate()");
        // Exceptions from either CREATE are printed and swallowed. If users is created but logo
        // already exists, users stays and onCreate still returns normally; this matters in
        // onUpgrade, which drops only users before calling onCreate.
        try {
            database.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY NOT NULL, account text, password text not null , remember integer not null, hide integer not null, nickname TEXT," +
                    " name TEXT, personal_comment TEXT, gender INTEGER, status INTEGER,birthday DATETIME,head_md5 TEXT," +
                    " phone TEXT, last_login_time LONG, is_login integer not null,server_time integer not null,is_baiduer integer not null,md5_seed TEXT, uuap_cookie TEXT," +
                    " email TEXT,mode INTEGER,uuap_token TEXT,md5_device TEXT,input_account TEXT,eapp_qtid LONG,eapp_corp_id LONG,eapp_authed INTEGER,eapp_status INTEGER,eapp_user_id TEXT," +
                    "hi_bduss_cookie TEXT,employee_entity TEXT,corp_email TEXT, corp_email_password TEXT,countryOrRegion TEXT,hiaccount_cookie TEXT, user_type integer, device_id TEXT," +
                    " device_id_type TEXT, uid TEXT, acc_token TEXT,security_msg TEXT, hiuss TEXT, beep_agent_id LONG, beep_tgt TEXT, beep_isRefresh INTEGER, employee_medals TEXT )");
            database.execSQL("CREATE TABLE logo (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,from_time LONG,to_time LONG,add_time LONG,image_url TEXT,image_md5 TEXT,file_size LONG ) ");
        } catch (Exception e) {
            LogUtil.e(TAG, "onCreate-execSQL");
            e.printStackTrace();
        }
        // Disables the connection's internal locking. It sits after the try block, so it applies
        // even when a CREATE fails.
        database.setLockingEnabled(false);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "CipherDB::onUpgrade() " + oldVersion);
        ContentValues values;
        // The cases have no break, so control enters at the stored version and falls through every
        // later case to default. For example, oldVersion 16 adds acc_token, security_msg and
        // hiuss, then the beep_* columns, then employee_medals, and finally clears
        // employee_entity. A stored version of 20 or more reaches only default.
        switch (oldVersion) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Versions 0 to 3 clear all preferences and rebuild users through onCreate, then
                // fall through every later step.
                PreferenceUtil.clearAll();
                database.execSQL("DROP TABLE IF EXISTS users");
                onCreate(database);
            case 4:
                if (!hasColumn(database, "users", "uuap_token")) {
                    database.execSQL(buildAddColumnSql("users", "uuap_token", "TEXT"));
                }
                // The update has no where clause, so it sets uuap_token to the empty string in
                // every row, including rows that already had the column.
                values = new ContentValues();
                values.put("uuap_token", "");
                database.update("users", values, null, null);
            case 5:
                if (!hasColumn(database, "users", "md5_device")) {
                    database.execSQL(buildAddColumnSql("users", "md5_device", "TEXT"));
                }
                values = new ContentValues();
                values.put("md5_device", "0");
                database.update("users", values, null, null);
            case 6:
            case 7:
                database.execSQL("CREATE TABLE IF NOT EXISTS logo (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,from_time LONG,to_time LONG,add_time LONG,image_url TEXT,image_md5 TEXT,file_size LONG ) ");
            case 8:
                // Rewrites the stored CREATE statement of users directly in sqlite_master while
                // writable_schema is on. Bumping schema_version makes the connection re-read the
                // schema from that text, which declares columns from _id through input_account.
                database.execSQL("PRAGMA schema_version = 8;");
                database.execSQL("PRAGMA writable_schema=ON;");
                database.execSQL("UPDATE sqlite_master SET sql='CREATE TABLE users (_id INTEGER PRIMARY KEY NOT NULL, account text, password text not null , remember integer not null, hide integer not null, nickname TEXT" +
                        ", name TEXT, personal_comment TEXT, gender INTEGER, status INTEGER,birthday DATETIME,head_md5 TEXT" +
                        ", phone TEXT, last_login_time LONG, is_login integer not null,server_time integer not null,is_baiduer integer not null,md5_seed TEXT, uuap_cookie TEXT" +
                        ", email TEXT,mode INTEGER,uuap_token TEXT,md5_device TEXT,input_account TEXT ) \' WHERE type=\'table\' AND name=\'users\'; ");
                database.execSQL("PRAGMA schema_version = 9;");
                database.execSQL("PRAGMA writable_schema=OFF;");
                if (!hasColumn(database, "users", "input_account")) {
                    database.execSQL(buildAddColumnSql("users", "input_account", "TEXT"));
                }
                values = new ContentValues();
                values.put("input_account", "");
                database.update("users", values, null, null);
            case 9:
                // Each eapp_* column is added if absent and then filled in every row: eapp_qtid
                // with 1, and the others with 0 or the empty string.
                if (!hasColumn(database, "users", "eapp_qtid")) {
                    database.execSQL(buildAddColumnSql("users", "eapp_qtid", "LONG"));
                }
                values = new ContentValues();
                values.put("eapp_qtid", 1);
                database.update("users", values, null, null);

                if (!hasColumn(database, "users", "eapp_corp_id")) {
                    database.execSQL(buildAddColumnSql("users", "eapp_corp_id", "LONG"));
                }
                values = new ContentValues();
                values.put("eapp_corp_id", 0);
                database.update("users", values, null, null);

                if (!hasColumn(database, "users", "eapp_authed")) {
                    database.execSQL(buildAddColumnSql("users", "eapp_authed", "INTEGER"));
                }
                values = new ContentValues();
                values.put("eapp_authed", 0);
                database.update("users", values, null, null);
                if (!hasColumn(database, "users", "eapp_status")) {
                    database.execSQL(buildAddColumnSql("users", "eapp_status", "INTEGER"));
                }
                values = new ContentValues();
                values.put("eapp_status", 0);
                database.update("users", values, null, null);
                if (!hasColumn(database, "users", "eapp_user_id")) {
                    database.execSQL(buildAddColumnSql("users", "eapp_user_id", "LONG"));
                }
                values = new ContentValues();
                values.put("eapp_user_id", "");
                database.update("users", values, null, null);
            case 10:
                if (!hasColumn(database, "users", "hi_bduss_cookie")) {
                    database.execSQL(buildAddColumnSql("users", "hi_bduss_cookie", "TEXT"));
                }
                values = new ContentValues();
                values.put("hi_bduss_cookie", "");
                database.update("users", values, null, null);
            case 11:
                if (!hasColumn(database, "users", "employee_entity")) {
                    database.execSQL(buildAddColumnSql("users", "employee_entity", "TEXT"));
                }
                // Clears employee_entity in every row through the shared helper; a stored version
                // of 19 runs only this same reset.
                resetEmployeeEntity(database);
            case 12:
                if (!hasColumn(database, "users", "corp_email")) {
                    database.execSQL(buildAddColumnSql("users", "corp_email", "TEXT"));
                }
                values = new ContentValues();
                values.put("corp_email", "");
                database.update("users", values, null, null);

                if (!hasColumn(database, "users", "corp_email_password")) {
                    database.execSQL(buildAddColumnSql("users", "corp_email_password", "TEXT"));
                }
                values = new ContentValues();
                values.put("corp_email_password", "");
                database.update("users", values, null, null);
            case 13:
                if (!hasColumn(database, "users", "countryOrRegion")) {
                    database.execSQL(buildAddColumnSql("users", "countryOrRegion", "TEXT"));
                }
                values = new ContentValues();
                values.put("countryOrRegion", "");
                database.update("users", values, null, null);
            case 14:
                if (!hasColumn(database, "users", "hiaccount_cookie")) {
                    database.execSQL(buildAddColumnSql("users", "hiaccount_cookie", "TEXT"));
                }
                values = new ContentValues();
                values.put("hiaccount_cookie", "");
                database.update("users", values, null, null);

                if (!hasColumn(database, "users", "user_type")) {
                    database.execSQL(buildAddColumnSql("users", "user_type", "INTEGER"));
                }
                values = new ContentValues();
                // Every existing row gets user_type 1 once the column exists.
                values.put("user_type", 1);
                database.update("users", values, null, null);
                
                if (!hasColumn(database, "users", "device_id")) {
                    database.execSQL(buildAddColumnSql("users", "device_id", "TEXT"));
                }
                values = new ContentValues();
                values.put("device_id", "");
                database.update("users", values, null, null);

                if (!hasColumn(database, "users", "device_id_type")) {
                    database.execSQL(buildAddColumnSql("users", "device_id_type", "TEXT"));
                }
                values = new ContentValues();
                values.put("device_id_type", "");
                database.update("users", values, null, null);

                if (!hasColumn(database, "users", "uid")) {
                    database.execSQL(buildAddColumnSql("users", "uid", "TEXT"));
                }
                values = new ContentValues();
                values.put("uid", "");
                database.update("users", values, null, null);
            case 15:
                // Version 15 brings no schema change; it only sets is_login to 2 in every users
                // row.
                values = new ContentValues();
                values.put("is_login", 2);
                database.update("users", values, null, null);
            case 16:
                // From version 16 on, columns are only added, with no follow-up update. Existing
                // rows therefore keep NULL in acc_token, security_msg, hiuss and the beep_*
                // columns.
                if(!hasColumn(database,"users","acc_token")) {
                    database.execSQL(buildAddColumnSql("users", "acc_token", "TEXT"));
                }
                if (!hasColumn(database, "users", "security_msg")) {
                    database.execSQL(buildAddColumnSql("users", "security_msg", "TEXT"));
                }
                if (!hasColumn(database, "users", "hiuss")) {
                    database.execSQL(buildAddColumnSql("users", "hiuss", "TEXT"));
                }
            case 17:
                if(!hasColumn(database,"users","beep_agent_id")) {
                    database.execSQL(buildAddColumnSql("users", "beep_agent_id", "LONG"));
                }
                if (!hasColumn(database, "users", "beep_tgt")) {
                    database.execSQL(buildAddColumnSql("users", "beep_tgt", "TEXT"));
                }
                if (!hasColumn(database, "users", "beep_isRefresh")) {
                    database.execSQL(buildAddColumnSql("users", "beep_isRefresh", "INTEGER"));
                }
            case 18:
                if(!hasColumn(database,"users","employee_medals")) {
                    database.execSQL(buildAddColumnSql("users", "employee_medals", "TEXT"));
                }
                values = new ContentValues();
                values.put("employee_medals", "");
                database.update("users", values, null, null);
            case 19:
                // Clears employee_entity in every row again, so for oldVersion 11 the reset runs
                // twice.
                resetEmployeeEntity(database);
            default:
                break;
        }
    }

    /**
     * Reuses the cached connection while it is open. Otherwise it opens a writable one with the
     * key from CipherDbLogic.getCommonDbKey, which also triggers onCreate or onUpgrade when
     * needed.
     */
    public SQLiteDatabase getDatabase() throws SQLException {
        if (database == null || !database.isOpen()) {
            try {
                database = getWritableDatabase(CipherDbLogic.getCommonDbKey());
            } catch (SQLException ex) {
                LogUtil.e(TAG, "CipherDB::Open Common Fail. " + ex.getMessage());
                // Only a failure whose message starts with "file is encrypted or is not a
                // database" is absorbed. In that case the encrypted common database is dropped
                // through CipherDbLogic and the field keeps its previous value, so this call can
                // return null or a closed connection. Any other SQLException is rethrown.
                if (!ex.getMessage().startsWith("file is encrypted or is not a database")) {
                    throw ex;
                }
                CipherDbLogic.getInstance().dropCommonEncryptedDb();
            }
        }
        return database;
    }

    @Override
    public void close() throws SQLException {
        // Closes only the connection cached by getDatabase. The field keeps the closed object, and
        // the isOpen check in getDatabase makes the next call reopen it.
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Sets employee_entity to the empty string in every users row.
     */
    private void resetEmployeeEntity(SQLiteDatabase database) {
        final ContentValues values = new ContentValues();
        values.put("employee_entity", "");
        database.update("users", values, null, null);
    }

    /**
     * Closes every cached helper before emptying helperCache, then empties dbUtilsCache. It also
     * nulls the static common-database references held by UsersDbUtil, LogoDbUtil and AppLocalDao,
     * so none of them keeps a handle to the closed database.
     */
    public static void clearAllDBCache() {
        LogUtil.d(TAG, "CipherDB::clearAllDBCache");
        closeAllHelpers(helperCache);
        helperCache.clear();
        clearAllDatabaseUtils(dbUtilsCache);
        dbUtilsCache.clear();
        UsersDbUtil.commonDbHelper = null;
        LogoDbUtil.commonHelper = null;
        AppLocalDao.commonDb = null;
    }

    /**
     * Closes each value that is a CommonDatabaseHelper and skips any other type. The map itself is
     * left unchanged for the caller to clear.
     */
    private static void closeAllHelpers(Hashtable<String, Object> cache) {
        for (Map.Entry<String, Object> e : cache.entrySet()) {
            Object o = e.getValue();
            if (o instanceof CommonDatabaseHelper) {
                LogUtil.d(TAG, "CipherDB::closeAllCommonDatabaseHelper: " + o);
                ((CommonDatabaseHelper) o).close();
            }
        }
    }

    /**
     * Only logs each non-null cached value; the caller empties the map afterwards.
     */
    private static void clearAllDatabaseUtils(Hashtable<String, Object> cache) {
        for (Map.Entry<String, Object> e : cache.entrySet()) {
            Object o = e.getValue();
            if (o != null) {
                LogUtil.d(TAG, "CipherDB::clearAllDatabaseUtils: " + o);
            }
        }
    }
}
