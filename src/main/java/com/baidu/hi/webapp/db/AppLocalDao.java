/*
 * Keeps web app records in the local_app table of a shared common database helper. One instance is
 * cached in CommonDatabaseHelper.dbUtilsCache under the tag key. Its constructor fills the static
 * commonDb from helperCache under "common", and creates and caches a helper if none is there.
 * Reads run through queryApps and are mapped by toAppEntity. Writes either replace a whole row
 * built by toContentValues or update chosen columns by app key. Each database call holds
 * CommonDatabaseHelper.dbLock, and failures are logged and returned as null or false instead of
 * thrown.
 */
package com.baidu.hi.webapp.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.baidu.hi.common.CommonDatabaseHelper;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.app.AppEntity;

/**
 * Web App 数据库操作类
 * 主要操作local_app表
 */
public class AppLocalDao {
    /**
     * Static so the helper set by the constructor is shared. It is assigned while dbLock is held.
     */
    @SuppressLint("StaticFieldLeak")
    public static CommonDatabaseHelper commonDb;

    /**
     * Doubles as the log tag and as the key in dbUtilsCache, so changing it changes which cached
     * instance getInstance finds.
     */
    private static final String tag = "HiAppLocalDBUtil";

    /**
     * 获取数据库操作对象
     */
    public static AppLocalDao getInstance() {
        // A first lookup without the lock keeps the common path cheap. The instance is created
        // only on a miss.
        AppLocalDao dbUtil = (AppLocalDao)CommonDatabaseHelper.dbUtilsCache.get(tag);
        if (dbUtil == null) {
            synchronized (AppLocalDao.class) {
                // The cache is checked again under the class lock so that two threads that both
                // missed cannot each create and cache their own instance.
                dbUtil = (AppLocalDao)CommonDatabaseHelper.dbUtilsCache.get(tag);
                if (dbUtil == null) {
                    dbUtil = new AppLocalDao();
                    CommonDatabaseHelper.dbUtilsCache.put(tag, dbUtil);
                }
            }
        }
        return dbUtil;
    }

    /**
     * 构造方法
     */
    private AppLocalDao() {
        LogUtil.i(tag,"HiAppLocalDBUtil:HiAppLocalDBUtil()");
        // Holding dbLock makes the get and put on helperCache for "common" one step for all code
        // using the same lock, so only one CommonDatabaseHelper is stored there.
        synchronized(CommonDatabaseHelper.dbLock) {
            commonDb = (CommonDatabaseHelper)CommonDatabaseHelper.helperCache.get("common");
            if(commonDb == null) {
                LogUtil.i(tag, "HiAppLocalDBUtil:CommonSQLHelper");
                commonDb = new CommonDatabaseHelper();
                CommonDatabaseHelper.helperCache.put("common", commonDb);
            }
        }
    }

    // 投影字段，包括所有本地APP字段
    private static final String projectionColumns[] = {
            "_id",
            "app_key",
            "upgrade_url",
            "download_url",
            "download_from",
            "thumbnail_url",
            "detail_screenshot_url",
            "package",
            "display_name",
            "description",
            "total_size",
            "mime_type",
            "baiduer",
            "version",
            "version_code",
            "goto_url",
            "status",
            "next_version",
            "last_update_time",
            "point_count",
            "download_path",
            "rank",
            "shortcut_file_path",
            "visible_download_ui",
            "min_api_level",
            "rating",
            "rating_count",
    };

    /**
     * AppMarketEntity 转换为 ContentValues
     * @param appEntity app本地实体
     * @return contentValues 保存值
     */
    private ContentValues toContentValues(AppEntity appEntity) {
        ContentValues contentValues = new ContentValues();
        // The entity's own _id is written too, so replaceApp stores the row under that id instead
        // of leaving the id to the table.
        contentValues.put("_id", appEntity.getID());
        contentValues.put("app_key", appEntity.getAppKey());
        contentValues.put("upgrade_url", appEntity.getUpgradeUrl());
        contentValues.put("download_url", appEntity.getDownloadUrl());
        contentValues.put("download_from", appEntity.getDownloadFrom());
        contentValues.put("thumbnail_url", appEntity.getThumbnailUrl());
        contentValues.put("detail_screenshot_url", appEntity.getScreenshotUrl());

        contentValues.put("package", appEntity.getPackage());
        contentValues.put("display_name", appEntity.getDisplayName());
        contentValues.put("description", appEntity.getDescription());
        contentValues.put("total_size", appEntity.getTotalSize());
        contentValues.put("mime_type", appEntity.getMimeType());
        // Booleans are stored as 1 or 0. toAppEntity reads back with == 1, so any other stored
        // value becomes false.
        contentValues.put("baiduer", appEntity.isInternalUser() ? 1 : 0);
        contentValues.put("version", appEntity.getVersion());
        contentValues.put("version_code", appEntity.getVersionCode());
        contentValues.put("goto_url", appEntity.getGotoUrl());
        contentValues.put("status", appEntity.getStatus());
        contentValues.put("next_version", appEntity.getNextVersionCode());
        contentValues.put("last_update_time", appEntity.getLastUpdateTime());
        contentValues.put("point_count", appEntity.getPointCount());
        contentValues.put("download_path", appEntity.getDownloadPath());
        contentValues.put("rank", appEntity.getRank());
        contentValues.put("shortcut_file_path", appEntity.getShortcutPath());
        contentValues.put("visible_download_ui",
                appEntity.isVisibleDownloadUi() ? 1 : 0);
        contentValues.put("min_api_level", appEntity.getMinApiLevel());
        // Rating is stored as text; for example, 4.5f becomes "4.5". toAppEntity parses it back
        // with Float.valueOf.
        contentValues.put("rating", String.valueOf(appEntity.getRating()));
        contentValues.put("rating_count", appEntity.getRatingCount());
        return contentValues;
    }

    /**
     * cursor 转换为AppEntity
     * @param cursor 数据游标
     * @return appEntity 应用实体
     */
    private AppEntity toAppEntity(Cursor cursor) {
        AppEntity appEntity = new AppEntity();
        // Columns are read by name through BaseDao, so this mapping does not depend on the order
        // of projectionColumns.
        appEntity.setID(BaseDao.getInt(cursor, "_id"));
        appEntity.setAppKey(BaseDao.getString(cursor, "app_key"));
        appEntity.setUpgradeUrl(BaseDao.getString(cursor, "upgrade_url"));
        appEntity.setDownloadUrl(BaseDao.getString(cursor, "download_url"));
        appEntity.setDownloadFrom(BaseDao.getString(cursor, "download_from"));
        appEntity.setThumbnailUrl(BaseDao.getString(cursor, "thumbnail_url"));
        appEntity.setScreenshotUrl(BaseDao.getString(cursor, "detail_screenshot_url"));
        appEntity.setPackageName(BaseDao.getString(cursor, "package"));
        appEntity.setDisplayName(BaseDao.getString(cursor,
                "display_name"));
        appEntity.setDescription(BaseDao.getString(cursor, "description"));
        appEntity.setTotalSize(BaseDao.getLong(cursor, "total_size"));
        appEntity.setMimeType(BaseDao.getInt(cursor, "mime_type"));
        appEntity.setInternalUser(BaseDao.getInt(cursor, "baiduer") == 1);
        appEntity.setVersion(BaseDao.getString(cursor, "version"));
        appEntity.setVersionCode(BaseDao.getInt(cursor, "version_code"));
        appEntity.setGotoUrl(BaseDao.getString(cursor, "goto_url"));
        appEntity.setStatus(BaseDao.getInt(cursor, "status"));
        appEntity.setNextVersionCode(BaseDao.getInt(cursor, "next_version"));
        appEntity.setLastUpdateTime(BaseDao.getString(cursor, "last_update_time"));
        appEntity.setPointCount(BaseDao.getInt(cursor, "point_count"));
        appEntity.setDownloadPath(BaseDao.getString(cursor, "download_path"));
        appEntity.setRank(BaseDao.getInt(cursor, "rank"));
        appEntity.setShortcutPath(BaseDao.getString(cursor, "shortcut_file_path"));
        appEntity.setVisibleDownloadUi(BaseDao.getInt(cursor,
                "visible_download_ui") == 1);
        appEntity.setMinApiLevel(BaseDao.getInt(cursor, "min_api_level"));
        // An empty or null rating leaves the entity's default. Text that does not parse is logged
        // and skipped, and the rest of the row still maps.
        try {
            String rating = BaseDao.getString(cursor, "rating");
            if (!TextUtils.isEmpty(rating)) {
                appEntity.setRating(Float.valueOf(rating));
            }
        } catch (NumberFormatException e) {
            LogUtil.e(tag, "HiAppMarketEntity's rating is invalid!");
        }
        appEntity.setRatingCount(BaseDao.getLong(cursor, "rating_count"));
        return appEntity;
    }

    /**
     * 关闭游标
     * @param cursor 数据游标
     */
    private void closeCursor(Cursor cursor) {
        // Null is accepted because queryApps returns null when the query throws. The isClosed
        // check avoids closing a cursor twice.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * 查询数据库
     * @param projection 投影
     * @param selection 选择条件
     * @param selectionArgs 选择参数
     * @param groupby groupby
     * @param having 条件
     * @param sortOrder 排序
     * @return cursor 查询结果
     */
    private synchronized Cursor queryApps(String[] projection, String selection,
                                          String[] selectionArgs, String groupby,
                                          String having, String sortOrder) {
        // Callers must handle a null result, which is what they get when the query throws. The
        // method locks both this instance and dbLock.
        Cursor cursor = null;
        synchronized (CommonDatabaseHelper.dbLock) {
            try {
                cursor = commonDb.getDatabase().query(
                        "local_app",
                        projection,
                        selection,
                        selectionArgs,
                        groupby,
                        having, sortOrder);
            } catch (Exception e) {
                LogUtil.e(tag, "find-query exception!");
            }
        }
        return cursor;
    }

    /**
     * 根据应用key从本地获取查询应用
     * @param appKey 应用的key
     * @return 应用实体
     */
    public synchronized AppEntity getAppByKey(String appKey) {
        AppEntity appEntity = null;
        // Matches on app_key through a bound argument, so the key is never built into the SQL
        // text.
        Cursor cursor = queryApps(
                projectionColumns,
                "app_key=? ",
                new String[]{appKey},
                null, null, null);
        // moveToFirst is false for an empty result, so an unknown key yields null. If several rows
        // share the key, only the first is used.
        if (cursor != null && cursor.moveToFirst()) {
            appEntity = toAppEntity(cursor);
        }
        // The cursor is closed only after toAppEntity has read every column from the current row.
        closeCursor(cursor);
        return appEntity;
    }

    /**
     * 本地更新
     * @param appKey 应用的key
     * @param contentValues 需要更新的内容
     * @return 更新成功与否
     */
    public boolean updateApp(String appKey, ContentValues contentValues) {
        // contentValues must not be null, because it is logged before the try block.
        LogUtil.d(tag, "[update]<" + appKey + ">:" + contentValues.toString());
        try{
            synchronized(CommonDatabaseHelper.dbLock){
                // The result is true only if at least one row matched app_key. A missing row gives
                // false, and nothing is inserted.
                int rows = commonDb.getDatabase().update("local_app",
                        contentValues, "app_key=? ", new String[]{appKey});
                if (rows > 0) {
                    return true;
                }
                return false;
            }
        } catch (Exception e){
            LogUtil.e(tag, e.getMessage());
            return false;
        } catch (Error e) {
            // Errors as well as Exceptions are caught, so a database failure never leaves this
            // method by throwing.
            LogUtil.e(tag, e.getMessage());
            return false;
        }
    }

    /**
     * 替换本地app
     * @param appEntity 应用实体
     * @return replace成功与否
     */
    public synchronized boolean replaceApp(AppEntity appEntity) {
        // appEntity must not be null, because it is logged before the try block.
        LogUtil.d(tag, "[replace]:" + appEntity.toString());
        try {
            synchronized(CommonDatabaseHelper.dbLock) {
                // The row id that replace returns is ignored, so true means only that no exception
                // was thrown.
                commonDb.getDatabase().replace("local_app",
                        null, toContentValues(appEntity));
                return true;
            }
        }catch(Exception e){
            LogUtil.e(tag, e.getMessage());
            return false;
        } catch (Error e) {
            LogUtil.e(tag, e.getMessage());
            return false;
        }
    }
}
