/*
 * Opens and manages the per-user SQLCipher-encrypted database that holds the group-app file and
 * message task tables. Every helper that is built is recorded in a static list, so the static
 * closeAllHelpers and deleteUserDatabase can close them all before releasing memory or deleting
 * files. getDatabase opens the writable database lazily with the user key and keeps it until close
 * drops it. The shared hook tunes key derivation before the key is applied and switches the
 * journal to WAL afterwards.
 */
package com.baidu.hi.group.database;

import android.annotation.SuppressLint;
import android.content.Context;

import com.baidu.hi.HiApplication;
import com.baidu.hi.database.SecureDatabaseHelper;
import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.utils.DatabaseColumnUtil;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class GroupAppCacheHelper extends SecureDatabaseHelper {

    /**
     * Guarded by synchronizing on the list itself; entries leave it only when one of the two
     * static close paths clears it.
     */
    private static final List<GroupAppCacheHelper> openHelpers = new ArrayList<GroupAppCacheHelper>();

    // 当前打开的数据库
    private SQLiteDatabase database;
    /**
     * Shared by all helpers: SQLCipher runs preKey before the key is applied and runs postKey
     * after it, once the database can be read.
     */
    private static final SQLiteDatabaseHook cipherHook = new SQLiteDatabaseHook() {
        @Override
        @SuppressLint("ObsoleteSdkInt")
        public void postKey(SQLiteDatabase database) {
            LogUtil.d("GroupAppCacheSQLHelper",
                    "CipherDB::postKey");
            //解除文本独占锁，实现读写分离
            database.rawExecSQL("PRAGMA journal_mode = WAL;");
            LogUtil.d("GroupAppCacheSQLHelper",
                    "CipherDB::journal_mode_WAL");
        }

        @Override
        public void preKey(SQLiteDatabase database) {
            LogUtil.d("GroupAppCacheSQLHelper",
                    "CipherDB::preKey");
            database.rawExecSQL("PRAGMA cipher_default_kdf_iter = 4000;");
        }
    };

    public GroupAppCacheHelper(String dbName) {
        // Schema version 2: opening a version-1 file triggers onUpgrade, and a new file gets
        // onCreate.
        super(HiApplication.context, dbName, null, 2, cipherHook);
        synchronized (openHelpers) {
            openHelpers.add(this);
        }
        LogUtil.i("GroupAppCacheSQLHelper",
                "CipherDB::GroupAppCacheSQLHelper()");
    }

    /**
     * 建表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.i("GroupAppCacheSQLHelper", "CipherDB::onCreate() ");
        // Table: group_app_file
        db.execSQL("CREATE TABLE IF NOT EXISTS group_app_file"
                + "(taskid TEXT PRIMARY KEY NOT NULL,"
                + "name TEXT,"
                + "size INTEGER,"
                + "md5 TEXT,"
                + "url TEXT,"
                + "file_static_path TEXT,"
                + "process REAL,"
                + "off_set INTEGER,"
                + "reference_count INTEGER,"
                + "status INTEGER,"
                + "off_chunk INTEGER,"
                + "upload_download INTEGER)"
        );

        // Table: group_app_msg
        db.execSQL("CREATE TABLE IF NOT EXISTS group_app_msg"
                + "(taskid TEXT PRIMARY KEY NOT NULL,"
                + "agent_id INTEGER,"
                + "data TEXT,"
                + "dependencies TEXT,"
                + "done_dependencies TEXT,"
                + "status INTEGER,"
                + "resp_data TEXT,"
                + "container_agent_id TEXT)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only a version-1 file needs work, because onCreate already creates group_app_msg with
        // container_agent_id; any other starting version is left unchanged.
        switch (oldVersion) {
            case 1:
                // 版本2新增字段，添加该字段
                DatabaseColumnUtil.addColumnIfAbsent(database, "group_app_msg",
                        "container_agent_id", "TEXT", "");
                break;
            default:
                break;
        }
    }

    /**
     * 获取可写的加密数据库
     *
     * @return SQLiteDatabase
     */
    @Override
    public synchronized SQLiteDatabase getDatabase() {
        // Also reopens when the cached handle was closed elsewhere, not only on first use.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase(CipherDbLogic.getUserDbKey());
            LogUtil.e("GroupAppCacheSQLHelper",
                    "CipherDB::GROUP_APP::getWritableDatabase");
        }
        return database;
    }

    /**
     * 关闭数据库
     */
    @Override
    public synchronized void close() throws SQLException {
        if (database != null && database.isOpen()) {
            try {
                database.close();
                // Cleared so that the next getDatabase call opens a fresh handle.
                database = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteUserDatabase(Context helperContext, String databaseName) {
        LogUtil.e("GroupAppCacheSQLHelper",
                "CipherDB::deleteDatabase. user start " + databaseName);
        // Helpers are closed and the main file is deleted while the list lock is held, so no new
        // helper can register in between.
        synchronized (openHelpers) {
            for (SQLiteOpenHelper helper : openHelpers) {
                helper.close();
            }
            openHelpers.clear();
            helperContext.deleteDatabase(databaseName);
        }

        // WAL mode, set in postKey, leaves -wal and -shm side files beside the database, so these
        // are removed along with any rollback journal.
        helperContext.deleteDatabase(databaseName + "-journal");
        helperContext.deleteDatabase(databaseName + "-wal");
        helperContext.deleteDatabase(databaseName + "-shm");
        LogUtil.e("GroupAppCacheSQLHelper",
                "CipherDB::deleteDatabase end.");
    }

    public static void closeAllHelpers() {
        LogUtil.d("GroupAppCacheSQLHelper",
                "CipherDB::closeAllDBHelper ");
        synchronized (openHelpers) {
            for (SQLiteOpenHelper helper : openHelpers) {
                LogUtil.d("GroupAppCacheSQLHelper",
                        "CipherDB::close -->   " + helper);
                helper.close();
            }
            openHelpers.clear();
        }
        // Runs after every registered helper is closed and the list is emptied, asking SQLCipher
        // to free its cached memory.
        SQLiteDatabase.releaseMemory();
    }
}
