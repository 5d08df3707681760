/*
 * Stores plugin records in one SQLite table named plugin and mirrors each successful write into
 * PluginCache for the affected package. Callers get the shared instance from getInstance, which
 * creates the database helper and a single-thread executor once. Each write method wraps its SQL
 * in a TransactionTask. It either runs that task on the caller's thread and returns the real
 * outcome, or queues it on the executor and returns true at once. Reads build Plugin objects
 * straight from cursors on the caller's thread. package_name has no unique constraint, so one
 * package can have several rows, and some methods pick a row by package name together with type.
 */
package com.baidu.searchbox.aps.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.utils.BaseConfiger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PluginControl {

    private static final String TAG = "PluginControl";

    private static final String DB_NAME = "searchbox_aps.db";
    /**
     * When this number is higher than the version stored in an existing file, SQLiteOpenHelper
     * calls onUpgrade, which changes nothing, so the table keeps the columns it was created with.
     */
    private static final int DB_VERSION = 1;

    /**
     * Marked volatile so a thread that reads a non-null sInstance also sees sExecutor and sHelper,
     * which are assigned before it inside the lock.
     */
    private static volatile PluginControl sInstance = null;
    /**
     * Has a single worker thread, so asynchronous transactions run one at a time in the order they
     * were submitted.
     */
    private static Executor sExecutor;
    /**
     * Opened lazily: the first getReadableDatabase or getWritableDatabase call creates the file
     * and runs onCreate.
     */
    private static PluginDatabaseHelper sHelper;

    /**
     * Uses double-checked locking. The unlocked first check keeps later calls free of the lock.
     * The second check inside the lock stops two threads that both saw null from each creating an
     * executor and a helper. Only the first caller's context is used, and only its application
     * context is kept.
     */
    public static PluginControl getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PluginControl.class) {
                if (sInstance == null) {
                    // defaultThreadFactory creates non-daemon threads, so the worker thread stays
                    // alive after queued work is done.
                    sExecutor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());

                    sHelper = new PluginDatabaseHelper(context.getApplicationContext(),
                            DB_NAME, DB_VERSION);

                    sInstance = new PluginControl();
                }
            }
        }
        return sInstance;
    }

    /**
     * Column names come from the PluginColumn constant names, so the enum and this statement must
     * list the same columns. When an insert leaves a column out, the defaults apply: type 0,
     * enable 1, accessable 0, max_cache 10, and realtime_upload, broken and need_remove 0. _id
     * INTEGER PRIMARY KEY is the SQLite rowid alias, so insert fills it by itself. package_name is
     * the only NOT NULL column.
     */
    private static String getCreateTableSQL() {
        return "CREATE TABLE plugin("
                + PluginColumn._id.name() + " INTEGER PRIMARY KEY,"
                + PluginColumn.package_name.name() + " TEXT NOT NULL,"
                + PluginColumn.name.name() + " TEXT,"
                + PluginColumn.description.name() + " TEXT,"
                + PluginColumn.update_version.name() + " LONG,"
                + PluginColumn.icon_url.name() + " TEXT,"
                + PluginColumn.download_url.name() + " TEXT,"
                + PluginColumn.removable.name() + " INTEGER,"
                + PluginColumn.visible.name() + " INTEGER,"
                + PluginColumn.version.name() + " LONG,"
                + PluginColumn.signature.name() + " TEXT,"
                + PluginColumn.behavior.name() + " TEXT,"
                + PluginColumn.install_tip.name() + " TEXT,"
                + PluginColumn.type.name() + " INTEGER DEFAULT 0,"
                + PluginColumn.enable.name() + " INTEGER DEFAULT 1,"
                + PluginColumn.invoke_methods.name() + " TEXT,"
                + PluginColumn.accessable.name() + " INTEGER DEFAULT 0,"
                + PluginColumn.max_cache.name() + " INTEGER DEFAULT 10,"
                + PluginColumn.patch_url.name() + " TEXT,"
                + PluginColumn.patch_md5.name() + " TEXT,"
                + PluginColumn.full_apk_md5.name() + " TEXT,"
                + PluginColumn.dependence.name() + " TEXT,"
                + PluginColumn.apk_size.name() + " TEXT,"
                + PluginColumn.realtime_upload.name() + " INTEGER DEFAULT 0,"
                + PluginColumn.broken.name() + " INTEGER DEFAULT 0,"
                + PluginColumn.need_remove.name() + " INTEGER DEFAULT 0,"
                + PluginColumn.cmd_list.name() + " TEXT"
                + ");";
    }

    /**
     * Builds the partial value set used by updatePluginCommonValue. Null strings are left out, so
     * the update keeps what those columns already hold. maxCache is written only when positive, so
     * 0 or a negative value keeps the stored cache size. package_name, type, versions, download
     * and patch URLs, enable, broken and need_remove are never included.
     */
    private ContentValues getPluginCommonValue(Plugin plugin) {
        ContentValues values = new ContentValues();

        if (plugin.name != null) {
            values.put(PluginColumn.name.name(), plugin.name);
        }
        if (plugin.description != null) {
            values.put(PluginColumn.description.name(), plugin.description);
        }
        if (plugin.iconUrl != null) {
            values.put(PluginColumn.icon_url.name(), plugin.iconUrl);
        }
        if (plugin.installTip != null) {
            values.put(PluginColumn.install_tip.name(), plugin.installTip);
        }
        if (plugin.maxCache > 0) {
            values.put(PluginColumn.max_cache.name(), plugin.maxCache);
        }
        if (plugin.behavior != null) {
            values.put(PluginColumn.behavior.name(), plugin.behavior);
        }
        if (plugin.invokeMethods != null) {
            values.put(PluginColumn.invoke_methods.name(), plugin.invokeMethods);
        }

        // These four flags are written on every call as 1 or 0, whether or not any text field was
        // set.
        values.put(PluginColumn.accessable.name(), plugin.accessable ? 1 : 0);
        values.put(PluginColumn.visible.name(), plugin.visible ? 1 : 0);
        values.put(PluginColumn.removable.name(), plugin.removable ? 1 : 0);
        values.put(PluginColumn.realtime_upload.name(), plugin.realtimeUpload ? 1 : 0);

        return values;
    }

    /**
     * Builds the full value set for addPlugin and updatePlugin. Strings are included only when
     * non-null, and maxCache only when positive. version and updateVersion are included only when
     * zero or more, so a negative value keeps the stored number on update and leaves the column
     * NULL on insert.
     */
    private ContentValues getPluginValue(Plugin plugin) {
        ContentValues values = new ContentValues();

        // If the package name is null the key is absent, and the NOT NULL constraint makes an
        // insert fail.
        if (plugin.getPackageName() != null) {
            values.put(PluginColumn.package_name.name(), plugin.getPackageName());
        }

        if (plugin.name != null) {
            values.put(PluginColumn.name.name(), plugin.name);
        }
        if (plugin.description != null) {
            values.put(PluginColumn.description.name(), plugin.description);
        }
        if (plugin.updateVersion >= 0) {
            values.put(PluginColumn.update_version.name(), plugin.updateVersion);
        }
        if (plugin.iconUrl != null) {
            values.put(PluginColumn.icon_url.name(), plugin.iconUrl);
        }
        if (plugin.downloadUrl != null) {
            values.put(PluginColumn.download_url.name(), plugin.downloadUrl);
        }
        if (plugin.version >= 0) {
            values.put(PluginColumn.version.name(), plugin.version);
        }
        if (plugin.signature != null) {
            values.put(PluginColumn.signature.name(), plugin.signature);
        }
        if (plugin.behavior != null) {
            values.put(PluginColumn.behavior.name(), plugin.behavior);
        }
        if (plugin.installTip != null) {
            values.put(PluginColumn.install_tip.name(), plugin.installTip);
        }
        if (plugin.invokeMethods != null) {
            values.put(PluginColumn.invoke_methods.name(), plugin.invokeMethods);
        }
        if (plugin.patchUrl != null) {
            values.put(PluginColumn.patch_url.name(), plugin.patchUrl);
        }
        if (plugin.patchMd5 != null) {
            values.put(PluginColumn.patch_md5.name(), plugin.patchMd5);
        }
        if (plugin.fullApkMd5 != null) {
            values.put(PluginColumn.full_apk_md5.name(), plugin.fullApkMd5);
        }
        if (plugin.dependence != null) {
            values.put(PluginColumn.dependence.name(), plugin.dependence);
        }
        if (plugin.apkSize != null) {
            values.put(PluginColumn.apk_size.name(), plugin.apkSize);
        }
        if (plugin.maxCache > 0) {
            values.put(PluginColumn.max_cache.name(), plugin.maxCache);
        }
        if (plugin.cmdList != null) {
            values.put(PluginColumn.cmd_list.name(), plugin.cmdList);
        }

        // Flags and type are always written, which on insert overrides the column defaults. For
        // example, a Plugin with enable false stores 0 rather than the default 1.
        values.put(PluginColumn.accessable.name(), plugin.accessable ? 1 : 0);
        values.put(PluginColumn.visible.name(), plugin.visible ? 1 : 0);
        values.put(PluginColumn.removable.name(), plugin.removable ? 1 : 0);
        values.put(PluginColumn.realtime_upload.name(), plugin.realtimeUpload ? 1 : 0);
        values.put(PluginColumn.enable.name(), plugin.enable ? 1 : 0);
        values.put(PluginColumn.broken.name(), plugin.broken ? 1 : 0);
        values.put(PluginColumn.need_remove.name(), plugin.needRemove ? 1 : 0);
        values.put(PluginColumn.type.name(), plugin.type);

        return values;
    }

    /**
     * Returns a cursor over every row, or null if opening or querying throws SQLException. The
     * caller owns the cursor and must close it.
     */
    private Cursor getQueryCursor() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sHelper.getReadableDatabase();
            cursor = db.rawQuery("select * from plugin", null);
        } catch (SQLException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
        return cursor;
    }

    /**
     * Returns the same result as the method above, limited to one package. The name is bound as a
     * ? argument, so its characters are matched literally. Several rows can come back, one for
     * each type stored for the package.
     */
    private Cursor getQueryCursor(String packageName) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sHelper.getReadableDatabase();
            cursor = db.rawQuery("select * from plugin"
                    + " where " + PluginColumn.package_name.name() + " = ? ",
                    new String[]{packageName});
        } catch (SQLException e) {
            if (BaseConfiger.isDebug()) {
                e.printStackTrace();
            }
        }
        return cursor;
    }

    /**
     * Appends one Plugin per row to resultList without clearing it first. The caller closes the
     * cursor.
     */
    private void updateQueryPluginList(Cursor cursor, List<Plugin> resultList) {
        if (BaseConfiger.isDebug()) {
            Log.d(TAG, "updateQueryPluginList: cursor=" + cursor.toString() + ", resultList="
                    + resultList.toString());
        }
        // A null cursor or a cursor with no rows adds nothing.
        if (cursor != null && cursor.getCount() > 0) {
            if (BaseConfiger.isDebug()) {
                Log.d(TAG, "updateQueryPluginList: cursor.getCount()=" + cursor.getCount());
            }
            // Column indexes are looked up once before the loop instead of on every row. All of
            // them exist because the cursor comes from select * on the table built by
            // getCreateTableSQL.
            int index_package_name = cursor.getColumnIndex(PluginColumn.package_name.name());
            int index_name = cursor.getColumnIndex(PluginColumn.name.name());
            int index_description = cursor.getColumnIndex(PluginColumn.description.name());
            int index_update_version = cursor.getColumnIndex(PluginColumn.update_version.name());
            int index_icon_url = cursor.getColumnIndex(PluginColumn.icon_url.name());
            int index_download_url = cursor.getColumnIndex(PluginColumn.download_url.name());
            int index_removable = cursor.getColumnIndex(PluginColumn.removable.name());
            int index_visible = cursor.getColumnIndex(PluginColumn.visible.name());
            int index_version = cursor.getColumnIndex(PluginColumn.version.name());
            int index_signature = cursor.getColumnIndex(PluginColumn.signature.name());
            int index_install_tip = cursor.getColumnIndex(PluginColumn.install_tip.name());
            int index_behavior = cursor.getColumnIndex(PluginColumn.behavior.name());
            int index_type = cursor.getColumnIndex(PluginColumn.type.name());
            int index_accessable = cursor.getColumnIndex(PluginColumn.accessable.name());
            int index_enable = cursor.getColumnIndex(PluginColumn.enable.name());
            int index_invoke_methods = cursor.getColumnIndex(PluginColumn.invoke_methods.name());
            int index_dependence = cursor.getColumnIndex(PluginColumn.dependence.name());
            int index_max_cache = cursor.getColumnIndex(PluginColumn.max_cache.name());
            int index_full_apk_md5 = cursor.getColumnIndex(PluginColumn.full_apk_md5.name());
            int index_patch_url = cursor.getColumnIndex(PluginColumn.patch_url.name());
            int index_patch_md5 = cursor.getColumnIndex(PluginColumn.patch_md5.name());
            int index_apk_size = cursor.getColumnIndex(PluginColumn.apk_size.name());
            int index_realtime_upload = cursor.getColumnIndex(PluginColumn.realtime_upload.name());
            int index_broken = cursor.getColumnIndex(PluginColumn.broken.name());
            int index_need_remove = cursor.getColumnIndex(PluginColumn.need_remove.name());
            int index_cmd_list = cursor.getColumnIndex(PluginColumn.cmd_list.name());

            if (cursor.moveToFirst()) {
                do {
                    String pkgName = cursor.getString(index_package_name);
                    // Inside a do-while, continue jumps to the while condition, so moveToNext
                    // still runs. A row with a null or empty package name is skipped rather than
                    // ending the loop.
                    if (TextUtils.isEmpty(pkgName)) {
                        continue;
                    }
                    Plugin plugin = new Plugin(pkgName);
                    plugin.name = cursor.getString(index_name);
                    plugin.description = cursor.getString(index_description);
                    plugin.updateVersion = cursor.getLong(index_update_version);
                    plugin.iconUrl = cursor.getString(index_icon_url);
                    plugin.downloadUrl = cursor.getString(index_download_url);
                    // A flag is true only when the stored value is exactly 1. Any other number,
                    // including 0, reads as false.
                    plugin.removable = cursor.getInt(index_removable) == 1;
                    plugin.visible = cursor.getInt(index_visible) == 1;
                    plugin.version = cursor.getLong(index_version);
                    plugin.signature = cursor.getString(index_signature);
                    plugin.installTip = cursor.getString(index_install_tip);
                    plugin.behavior = cursor.getString(index_behavior);
                    plugin.type = cursor.getInt(index_type);
                    plugin.accessable = cursor.getInt(index_accessable) == 1;
                    plugin.enable = cursor.getInt(index_enable) == 1;
                    plugin.invokeMethods = cursor.getString(index_invoke_methods);
                    plugin.dependence = cursor.getString(index_dependence);
                    // Read as stored. A row inserted without a positive maxCache holds the column
                    // default 10.
                    plugin.maxCache = cursor.getInt(index_max_cache);
                    plugin.fullApkMd5 = cursor.getString(index_full_apk_md5);
                    plugin.patchUrl = cursor.getString(index_patch_url);
                    plugin.patchMd5 = cursor.getString(index_patch_md5);
                    plugin.apkSize = cursor.getString(index_apk_size);
                    plugin.realtimeUpload = cursor.getInt(index_realtime_upload) == 1;
                    plugin.broken = cursor.getInt(index_broken) == 1;
                    plugin.needRemove = cursor.getInt(index_need_remove) == 1;
                    plugin.cmdList = cursor.getString(index_cmd_list);

                    resultList.add(plugin);
                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Inserts a new row without checking for an existing row with the same package name and type.
     * With sync true the work runs on the current thread and the return value says whether it
     * committed. With sync false the work is queued on sExecutor and true is returned before it
     * runs, so a failure is not reported to the caller.
     */
    public boolean addPlugin(final Plugin plugin, boolean sync) {
        TransactionTask transactionTask = new TransactionTask() {
            @Override
            protected boolean doInTransaction(SQLiteDatabase db) {
                boolean result = false;
                ContentValues values = getPluginValue(plugin);
                try {
                    // insert returns -1 instead of throwing when the row is rejected, for example
                    // when package_name is missing.
                    long id = db.insert("plugin", null, values);
                    if (BaseConfiger.isDebug()) {
                        Log.d(TAG, "addPlugin: insert id is " + id);
                    }
                    if (id != -1) {
                        // The cache changes inside the transaction, before endTransaction commits
                        // the insert.
                        PluginCache.getInstance(plugin.getPackageName()).update(plugin);
                        result = true;
                    }
                } catch (Exception e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                }
                return result;
            }
        };

        boolean result;
        if (sync) {
            result = runTransactionSyncWithReturn(transactionTask);
        } else {
            runTransactionAsync(transactionTask);
            result = true;
        }
        return result;
    }

    /**
     * Removes every row of the package, whatever its type, and clears the whole cache entry for
     * that package. When no row matches, the result is false, the transaction is not committed and
     * the cache is left as it is.
     */
    public boolean deletePluginByPackageName(final String packageName, boolean sync) {
        TransactionTask transactionTask = new TransactionTask() {
            @Override
            protected boolean doInTransaction(SQLiteDatabase db) {
                boolean isSuccessful;
                String whereClause = PluginColumn.package_name.name() + " =? ";
                String[] whereArgs = new String[]{packageName};
                try {
                    int deleteCount = db.delete("plugin", whereClause, whereArgs);
                    isSuccessful = deleteCount > 0;
                    if (isSuccessful) {
                        PluginCache.getInstance(packageName).delete();
                    }
                } catch (Exception e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                    isSuccessful = false;
                }
                return isSuccessful;
            }
        };

        boolean result;
        if (sync) {
            result = runTransactionSyncWithReturn(transactionTask);
        } else {
            runTransactionAsync(transactionTask);
            result = true;
        }
        return result;
    }

    /**
     * Removes only the rows with this package name and this type, and drops only that type from
     * the cache.
     */
    public boolean deletePluginByPackageNameAndType(final String packageName, final int type,
                                                    boolean sync) {
        TransactionTask transactionTask = new TransactionTask() {
            @Override
            protected boolean doInTransaction(SQLiteDatabase db) {
                boolean isSuccessful;
                final String whereClause = PluginColumn.package_name.name() + " =? AND "
                        + PluginColumn.type.name() + " =? ";
                // The type is bound as text. SQLite applies the integer affinity of the type
                // column to the comparison, so "2" matches a stored 2.
                final String[] whereArgs = new String[]{packageName, String.valueOf(type)};
                try {
                    int deleteCount = db.delete("plugin", whereClause, whereArgs);
                    isSuccessful = deleteCount > 0;
                    if (isSuccessful) {
                        PluginCache.getInstance(packageName).delete(type);
                    }
                } catch (Exception e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                    isSuccessful = false;
                }
                return isSuccessful;
            }
        };

        boolean result;
        if (sync) {
            result = runTransactionSyncWithReturn(transactionTask);
        } else {
            runTransactionAsync(transactionTask);
            result = true;
        }
        return result;
    }

    /**
     * Never returns null. A failed query gives an empty list, and an error while reading keeps the
     * rows already added. The cursor is closed in every case.
     */
    public List<Plugin> queryAllPlugin() {
        List<Plugin> resultList = new ArrayList<Plugin>();
        Cursor cursor = getQueryCursor();
        if (cursor != null) {
            try {
                updateQueryPluginList(cursor, resultList);
            } catch (Exception e) {
                if (BaseConfiger.isDebug()) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        if (BaseConfiger.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * A null or empty package name returns an empty list without opening the database.
     */
    public List<Plugin> queryPlugin(String packageName) {
        List<Plugin> resultList = new ArrayList<Plugin>();
        if (!TextUtils.isEmpty(packageName)) {
            Cursor cursor = getQueryCursor(packageName);
            if (cursor != null) {
                try {
                    updateQueryPluginList(cursor, resultList);
                } catch (Exception e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            if (BaseConfiger.isDebug()) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * The database is opened on the executor thread, not on the caller's thread. The task's
     * success flag is never read afterwards, so the outcome of an asynchronous write is not passed
     * back to anyone.
     */
    public void runTransactionAsync(final TransactionTask transaction) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                transaction.runInTransaction(sHelper.getWritableDatabase());
            }
        };
        sExecutor.execute(runnable);
    }

    /**
     * Runs on the caller's thread and waits there for the disk work. It is not queued behind
     * pending asynchronous tasks, so it can finish before an asynchronous write submitted earlier.
     */
    public boolean runTransactionSyncWithReturn(final TransactionTask transaction) {
        final SQLiteDatabase db = sHelper.getWritableDatabase();
        transaction.runInTransaction(db);
        // Valid only because runInTransaction resets the flag and sets it on this same thread just
        // before.
        return transaction.isSuccessful();
    }

    /**
     * Rewrites the row that matches both package name and type, using the full value set. No row
     * is created when none matches; the result is then false and the cache is left alone. Type
     * sits in both the values and the where clause, so this method never changes a row's type.
     */
    public boolean updatePlugin(final Plugin plugin, boolean sync) {
        TransactionTask transactionTask = new TransactionTask() {
            @Override
            protected boolean doInTransaction(SQLiteDatabase db) {
                boolean isSuccessful;
                final ContentValues values = getPluginValue(plugin);
                final String whereClause = PluginColumn.package_name.name() + " =? AND "
                        + PluginColumn.type.name() + " =? ";
                final String[] whereArgs = new String[]{plugin.getPackageName(),
                        String.valueOf(plugin.type)};
                try {
                    int updateCount = db.update("plugin", values, whereClause,
                            whereArgs);
                    isSuccessful = updateCount > 0;
                    if (isSuccessful) {
                        PluginCache.getInstance(plugin.getPackageName()).update(plugin);
                    }
                } catch (Exception e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                    isSuccessful = false;
                }
                return isSuccessful;
            }
        };

        boolean result;
        if (sync) {
            result = runTransactionSyncWithReturn(transactionTask);
        } else {
            runTransactionAsync(transactionTask);
            result = true;
        }
        return result;
    }

    /**
     * Writes the common subset to every row of the package, whatever its type. For example, a
     * package stored under types 0 and 1 gets the same name, four flags and max_cache in both
     * rows.
     */
    public boolean updatePluginCommonValue(final Plugin plugin, boolean sync) {
        TransactionTask transactionTask = new TransactionTask() {
            @Override
            protected boolean doInTransaction(SQLiteDatabase db) {
                boolean isSuccessful;
                final ContentValues values = getPluginCommonValue(plugin);
                final String whereClause = PluginColumn.package_name.name() + " =? ";
                final String[] whereArgs = new String[]{plugin.getPackageName()};
                try {
                    int updateCount = db.update("plugin", values, whereClause,
                            whereArgs);
                    isSuccessful = updateCount > 0;
                    if (isSuccessful) {
                        PluginCache.getInstance(plugin.getPackageName()).updateCommonValue(plugin);
                    }
                } catch (Exception e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                    isSuccessful = false;
                }
                return isSuccessful;
            }
        };

        boolean result;
        if (sync) {
            result = runTransactionSyncWithReturn(transactionTask);
        } else {
            runTransactionAsync(transactionTask);
            result = true;
        }
        return result;
    }

    /**
     * Changes only the type column of the package's rows that currently have oldType. On success
     * the cache entry for that package is told both the old and the new type.
     */
    public boolean updatePluginType(final String packageName, final int newType, final int oldType,
                                    boolean sync) {
        TransactionTask transactionTask = new TransactionTask() {
            @Override
            protected boolean doInTransaction(SQLiteDatabase db) {
                boolean isSuccessful;
                final ContentValues values = new ContentValues();
                values.put(PluginColumn.type.name(), newType);
                final String whereClause = PluginColumn.type.name() + "=? AND "
                        + PluginColumn.package_name.name() + "=?";
                // The arguments are listed type first, matching the order of the ? marks in the
                // where clause above.
                final String[] whereArgs = new String[]{String.valueOf(oldType), packageName};
                try {
                    int updateCount = db.update("plugin", values, whereClause,
                            whereArgs);
                    isSuccessful = updateCount > 0;
                    if (isSuccessful) {
                        PluginCache.getInstance(packageName).update(oldType, newType);
                    }
                } catch (Exception e) {
                    if (BaseConfiger.isDebug()) {
                        e.printStackTrace();
                    }
                    isSuccessful = false;
                }
                return isSuccessful;
            }
        };

        boolean result = false;
        if (sync) {
            result = runTransactionSyncWithReturn(transactionTask);
        } else {
            runTransactionAsync(transactionTask);
            result = true;
        }
        return result;
    }

    /**
     * Passes a null cursor factory, so SQLite's default cursors are used.
     */
    public static final class PluginDatabaseHelper extends SQLiteOpenHelper {
        public PluginDatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        /**
         * Runs only when the database file does not exist yet.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        /**
         * Called when DB_VERSION is higher than the version stored in the file. The body is empty,
         * so the existing table is left as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        private void createTables(SQLiteDatabase db) {
            db.execSQL(getCreateTableSQL());
        }
    }

    /**
     * Constant names are used directly as SQL column names through name(), and ordinals are never
     * used. Renaming a constant renames the column in every statement, while databases that
     * already exist keep the old column name.
     */
    public enum PluginColumn {
        _id,
        package_name,
        name,
        description,
        update_version,
        icon_url,
        download_url,
        removable,
        visible,
        version,
        signature,
        install_tip,
        behavior,
        type,
        accessable,
        enable,
        invoke_methods,
        dependence,
        max_cache,
        full_apk_md5,
        patch_url,
        patch_md5,
        apk_size,
        realtime_upload,
        broken,
        need_remove,
        cmd_list
    }
}
