/*
 * Stores logo records in the "logo" table of the shared SQLCipher common database and reads them
 * back. One instance is kept in CommonDatabaseHelper.dbUtilsCache, and its constructor obtains or
 * creates the shared "common" helper, which later calls reach through the static commonHelper.
 * Each read or write holds CommonDatabaseHelper.dbLock and maps between LogoInfo fields and table
 * columns. Database errors are logged rather than thrown, so callers see 0, null or no effect on
 * failure.
 */
package com.baidu.hi.logo;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.CommonDatabaseHelper;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * logo数据库操作类
 */
public class LogoDbUtil {
    private static final String LOG_TAG = "LogoDBUtil";

    /**
     * Projection used by findByUrl; cursorToLogo reads columns by name, so this order does not
     * matter, but every column it reads must be listed here.
     */
    private static final String[] COLUMNS = new String[] {"_id",
        "from_time",
        "to_time",
        "add_time",
        "image_url",
        "image_md5",
        "file_size"};

    /**
     * Set by the constructor, so getInstance must have run before any query or write dereferences
     * it.
     */
    @SuppressLint("StaticFieldLeak")
    public static CommonDatabaseHelper commonHelper;

    /**
     * Double-checked lookup: the unlocked read serves the common case, and the second read under
     * the class lock keeps two threads from each creating and caching an instance.
     */
    public static LogoDbUtil getInstance() {
        LogoDbUtil dbUtils = (LogoDbUtil) CommonDatabaseHelper.dbUtilsCache.get("LogoDBUtil");
        if (null == dbUtils) {
            synchronized (LogoDbUtil.class) {
                dbUtils = (LogoDbUtil) CommonDatabaseHelper.dbUtilsCache.get("LogoDBUtil");
                if (null == dbUtils) {
                    dbUtils = new LogoDbUtil();
                    CommonDatabaseHelper.dbUtilsCache.put("LogoDBUtil", dbUtils);
                }
            }
        }
        return dbUtils;
    }

    private LogoDbUtil() {
        LogUtil.i(LOG_TAG, "LogoDBUtil:LogoDBUtil()");
        // Reuses the helper cached under "common", so every user of that key shares one helper; a
        // new one is created and cached only when absent.
        synchronized (CommonDatabaseHelper.dbLock) {
            commonHelper = (CommonDatabaseHelper) CommonDatabaseHelper.helperCache.get("common");
            if (null == commonHelper) {
                LogUtil.i(LOG_TAG, "LogoDBUtil:CommonSQLHelper");
                commonHelper = new CommonDatabaseHelper();
                CommonDatabaseHelper.helperCache.put("common", commonHelper);
            }
        }
    }

    private ContentValues toContentValues(LogoInfo logo) {
        ContentValues values = new ContentValues();
        values.put("_id", logo.getId());
        values.put("from_time", logo.getFromTime());
        values.put("to_time", logo.getToTime());
        values.put("add_time", logo.getAddTime());
        values.put("image_url", logo.getUrl());
        values.put("image_md5", logo.getMd5());
        values.put("file_size", logo.getFileSize());

        return values;
    }

    /**
     * The caller must already have moved the cursor onto a row.
     */
    private LogoInfo cursorToLogo(Cursor cursor) {

        LogoInfo logo = new LogoInfo();
        logo.setId(BaseDao.getLong(cursor, "_id"));
        logo.setFromTime(BaseDao.getLong(cursor, "from_time"));
        logo.setToTime(BaseDao.getLong(cursor, "to_time"));
        logo.setAddTime(BaseDao.getLong(cursor, "add_time"));
        logo.setUrl(BaseDao.getString(cursor, "image_url"));
        logo.setMd5(BaseDao.getString(cursor, "image_md5"));
        logo.setFileSize(BaseDao.getLong(cursor, "file_size"));
        return logo;
    }

    private void closeCursor(Cursor cursor) {
        if ((cursor != null) && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Returns an open cursor that the caller must close, or null if the query threw; the locks
     * cover only issuing the query, not reading the rows.
     */
    private synchronized Cursor queryLogos(String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
                                           String orderBy) {
        net.sqlcipher.Cursor query = null;
        synchronized (CommonDatabaseHelper.dbLock) {
            try {
                query = commonHelper.getDatabase()
                    .query("logo", columns, selection, selectionArgs, groupBy, having,
                        orderBy);
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, "find-query exception!");
            }
        }
        return query;
    }

    /**
     * insertLogo(插入一个logo对象)
     */
    public long insertLogo(LogoInfo logo) {
        // Stays 0 when the insert throws, so 0 marks a logged failure.
        long rowId = 0;
        synchronized (CommonDatabaseHelper.dbLock) {
            try {
                rowId = commonHelper.getDatabase().
                    insert("logo", null,
                        toContentValues(logo));
            } catch (Exception | Error ex) {
                LogUtil.e(LOG_TAG, ex.getMessage());
            }
            return rowId;
        }
    }

    /**
     * insertLogos(插入一组logo对象)
     */
    public void insertLogos(List<LogoInfo> logos) {
        synchronized (CommonDatabaseHelper.dbLock) {
            try {
                if ((null != logos) && (logos.size() > 0)) {
                    SQLiteDatabase database = commonHelper.getDatabase();
                    // All rows share one transaction: if any insert throws, endTransaction runs
                    // without setTransactionSuccessful, the batch is rolled back and the error is
                    // logged; a null or empty list does nothing.
                    database.beginTransaction();
                    try {
                        for (LogoInfo logo : logos) {
                            database.insert("logo", null,
                                toContentValues(logo));
                        }
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }
            } catch (Exception | Error ex) {
                LogUtil.e(LOG_TAG, ex.getMessage());
            }
        }
    }

    /**
     * replaceLogo(替换一个logo对象)
     */
    public long replaceLogo(LogoInfo logo) {
        long rowId = 0;
        synchronized (CommonDatabaseHelper.dbLock) {
            try {
                // SQLite REPLACE deletes a row that conflicts on a unique constraint before
                // inserting, so a record read from the table can be written back with its own _id.
                rowId = commonHelper.getDatabase().
                    replace("logo", null,
                        toContentValues(logo));
            } catch (Exception | Error ex) {
                LogUtil.e(LOG_TAG, ex.getMessage());
            }
            return rowId;
        }
    }

    /**
     * findByUrl(根据url获取logo对象)
     */
    LogoInfo findByUrl(String url) {
        Cursor cursor = null;
        LogoInfo info = null;
        // A null url is queried as an empty string so the argument is never null; only the first
        // match is returned, and null when nothing matches or the query failed.
        cursor = queryLogos(COLUMNS, " image_url=? ", new String[]{url == null ? "" : url},
                null, null, null);
        if ((cursor != null) && cursor.moveToFirst()) {
            info = cursorToLogo(cursor);
        }
        closeCursor(cursor);
        return info;
    }

    /**
     * clearAll(清除logo数据)
     */
    void clearAll() {
        synchronized (CommonDatabaseHelper.dbLock) {
            try {
                // A null where clause deletes every row.
                commonHelper.getDatabase().delete("logo", null, null);
            } catch (Exception | Error e) {
                LogUtil.e(LOG_TAG, e.getMessage());
            }
        }
    }
}
