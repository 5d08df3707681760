/*
 * Opens and manages the encrypted tools database at version 1, creating the locallog table. Each
 * helper holds one lazily opened writable connection unlocked with its cipher key. Each helper
 * also registers itself in a static list, so closeAll can close every connection before
 * deleteDatabaseFiles removes the files.
 */
package com.baidu.hi.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.HiApplication;
import com.baidu.hi.activities.ProcessManager;
import com.baidu.hi.services.LogReporterService;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ToolsSQLHelper extends SecureDatabaseHelper {
    private final String cipherKey;
    private SQLiteDatabase writableDb;
    /**
     * Every constructed helper is added here under the list's own lock, and closeAll walks it.
     */
    private static final List<SQLiteOpenHelper> openHelpers = new ArrayList<>();

    @Override
    public void onCreate(SQLiteDatabase db) {
        /*local log*/
        String sql = "CREATE TABLE IF NOT EXISTS locallog(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "identity TEXT NOT NULL,"
                + "log_type INTEGER NOT NULL,"
                + "content TEXT NOT NULL,"
                + "retry_limit INTEGER DEFAULT 0)";
        db.execSQL(sql);
        // Queries filtering locallog by identity can use this index.
        sql = "create index if not exists idxIdentity on locallog(identity)";
        db.execSQL(sql);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * preKey sets the key-derivation iteration count before the key is applied; it has to match
     * the count the file was created with, or the file cannot be decrypted. postKey switches to
     * write-ahead logging, which is why -wal and -shm files are deleted too.
     */
    private static final SQLiteDatabaseHook DB_HOOK = new SQLiteDatabaseHook() {
        @Override
        public void preKey(SQLiteDatabase database) {
            database.rawExecSQL("PRAGMA cipher_default_kdf_iter = 4000;");
        }

        @Override
        @SuppressLint("ObsoleteSdkInt")
        public void postKey(SQLiteDatabase database) {
            database.rawExecSQL("PRAGMA journal_mode = WAL;");
        }
    };

    public ToolsSQLHelper(@NonNull String dbName, @NonNull String cipherKey) {
        super(HiApplication.context, dbName, null, 1, DB_HOOK);
        this.cipherKey = cipherKey;
        synchronized (openHelpers) {
            openHelpers.add(this);
        }

        LogUtil.i("ToolsSQLHelper", "CipherDB::ToolsSQLHelper()");
    }

    @Override
    public SQLiteDatabase getDatabase() {
        // Reopens when the cached connection is missing or was closed, for example after closeAll,
        // so callers always get an open handle.
        if (writableDb == null || !writableDb.isOpen()) {
            writableDb = getWritableDatabase(cipherKey);
            LogUtil.e("ToolsSQLHelper", "CipherDB::TOOLS::getWritableDatabase");
        }
        return writableDb;
    }

    @Override
    public void close() throws SQLException {
        // Closes only the cached connection; errors are printed, not thrown.
        if (writableDb != null && writableDb.isOpen()) {
            try {
                writableDb.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeAll() {
        LogUtil.w("ToolsSQLHelper", "CipherDB::closeAllDBHelper ");

        synchronized (openHelpers) {
            for (SQLiteOpenHelper helper : openHelpers) {
                helper.close();
            }
        }

        // Frees SQLite's cached memory once all connections are closed.
        SQLiteDatabase.releaseMemory();

        if (ProcessManager.isMainProcess()) {
            ProcessManager.getInstance(LogReporterService.class).sendMessage(7, null);
        }
    }

    public static void deleteDatabaseFiles(Context context, String dbName) {
        LogUtil.e("ToolsSQLHelper", "CipherDB::deleteDatabase. user start " + dbName);
        // Connections are closed first so that the files are not in use, then the main file and
        // each of its side files are deleted.
        closeAll();
        context.deleteDatabase(dbName);
        context.deleteDatabase(dbName + "-journal");
        context.deleteDatabase(dbName + "-wal");
        context.deleteDatabase(dbName + "-shm");
        LogUtil.e("ToolsSQLHelper", "CipherDB::deleteDatabase end.");
    }
}
