/*
 * Stores LocalLog records in the "locallog" table of a tools database that is chosen by the log
 * reporter's user id and encrypted database key. getInstance builds a cache key from those two
 * values and returns null when either is unusable. BaseDao's list and SQL helpers then work
 * through getTable, getColumns, fromCursor and toValues. incrementRetryLimit raises the retry
 * counter of every row that shares a log's identity.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.baidu.hi.entity.LocalLog;
import com.baidu.hi.services.LogReporterService;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

public class LocalLogDBUtil extends ToolsDBUtil {
  private LocalLogDBUtil(String imId, String dbKey) {
    super(imId, dbKey);
  }

  @Nullable
  public static LocalLogDBUtil getInstance() {
    LocalLogDBUtil logDBUtil = null;
    final long userImId = LogReporterService.userImId;
    final String dbKey = LogReporterService.encryptedDbKey;
    // The id and key are joined with no separator, so id 7 and key "k" give "7k". This tag reaches
    // reportCall even when initialization fails.
    String tag = userImId + dbKey;

    // Both conditions must hold. A zero or negative id, or an empty key, only logs an error and
    // leaves the result null, so every caller must null-check.
    if (userImId > 0 && !TextUtils.isEmpty(dbKey)) {
      String cacheKey = tag + "_LocalLogDBUtil";
      logDBUtil = (LocalLogDBUtil) utilsCache.get(cacheKey);
      if (null == logDBUtil) {
        synchronized (LocalLogDBUtil.class) {
          logDBUtil = (LocalLogDBUtil) utilsCache.get(cacheKey);
          if (null == logDBUtil) {
            logDBUtil = new LocalLogDBUtil(String.valueOf(userImId), dbKey);
            utilsCache.put(cacheKey, logDBUtil);
          }
        }
      }
    } else {
      LogUtil.e("LocalLogDBUtil", "LocalLogDBUtil initialization error:" + userImId);
    }

    reportCall(logDBUtil, tag, "LocalLogDBUtil");
    return logDBUtil;
  }

  /**
   * 获取ContentValues
   *
   * @param object 本地日志
   * @return ContentValues
   */
  public ContentValues toContentValues(LocalLog object) {
    // No _id is written here. readLocalLog reads it back from the stored row.
    ContentValues values = new ContentValues();
    // Only these four fields are written. The row's _id is left for the table to supply, and
    // readLocalLog reads it back with the rest of the row.
    values.put("identity", object.identity);
    values.put("log_type", object.logType);
    values.put("content", object.content);
    values.put("retry_limit", object.retryLimit);
    return values;
  }

  /**
   * 获取LocalLog对象
   *
   * @param cursor cursor
   * @return LocalLog
   */
  public LocalLog readLocalLog(Cursor cursor) {
    int id = cursor.getInt(cursor.getColumnIndex("_id"));
    String identity = cursor.getString(cursor.getColumnIndex("identity"));
    int logType = cursor.getInt(cursor.getColumnIndex("log_type"));
    String content = cursor.getString(cursor.getColumnIndex("content"));
    int retryLimit = cursor.getInt(cursor.getColumnIndex("retry_limit"));

    return new LocalLog(id, identity, logType, content, retryLimit);
  }


  private static final String[] COLUMNS = new String[]{
      "_id", "identity", "log_type", "content", "retry_limit"
  };

  @Override
  protected String[] getColumns() {
    return COLUMNS;
  }

  /**
   * The same name feeds both getTable and the raw UPDATE in incrementRetryLimit, so renaming the
   * table here changes both places together.
   */
  private final String TABLE_NAME = "locallog";

  @Override
  protected String getTable() {
    return TABLE_NAME;
  }

  /**
   * 返回所有本地日志
   *
   * @return 日志list
   */
  public List<LocalLog> getAllLogs() {
    // A null selection is passed, so no where clause narrows the result and the whole table comes
    // back as LocalLog objects through fromCursor.
    return findList(null);
  }

  /**
   * 日志重试次数加一
   *
   * @return 成功/失败
   */
  public boolean incrementRetryLimit(LocalLog localLog) {
    // 单引号转义，防止拼接的SQL被注入
    return localLog != null && execSql("update " + TABLE_NAME + " set retry_limit=retry_limit+1 where " +
        "identity='" + String.valueOf(localLog.getIdentity()).replace("'", "''") + "'");
  }

  @Override
  public Object fromCursor(Cursor cursor) {
    return readLocalLog(cursor);
  }

  @Override
  public ContentValues toValues(Object obj) {
    return toContentValues((LocalLog) obj);
  }
}
