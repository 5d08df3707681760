/*
 * Gives subclasses generic insert, update, delete and query operations on one table of a SQLCipher
 * database. Each subclass supplies the table name, the column list and the conversions between T
 * and ContentValues or Cursor. Constructors share one helper per database name through a static
 * map, and clearAllCache closes and forgets them all. Most operations catch failures, log them and
 * return a sentinel such as -1, false, null or an empty list, and most log a warning when slow.
 * Id-based methods treat the first entry of getColumns() as the key column, and multi-row writes
 * run inside one transaction.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class BaseDao<T> {
    protected String databaseName;
    /**
     * Map of DAO instances keyed by string, emptied by clearAllCache.
     */
    protected static final Map<String, BaseDao> utilsCache = new ConcurrentHashMap();
    /**
     * One helper per database name. The first DAO constructed for a name creates it, every later
     * DAO with that name shares it, and clearAllCache closes and removes them all.
     */
    protected static final Map<String, SecureDatabaseHelper> helperCache = new ConcurrentHashMap();
    private String tableName = null;

    /**
     * Builds one T from the cursor's current row. readList, get and the findOne methods call it
     * only after moving the cursor onto a row.
     */
    protected abstract T fromCursor(Cursor cursor);

    /**
     * Projection for the full-row queries. Its first entry is also the key column for get,
     * updateById, updateByKey, deleteById and deleteIds, so it has to name the id column.
     */
    protected abstract String[] getColumns();

    /**
     * Called on every operation. countWhere and topRows concatenate it straight into SQL, so it
     * must be a plain table name.
     */
    protected abstract String getTable();

    /**
     * Converts T for insert, update and replace; its keys are used as column names of getTable().
     */
    protected abstract ContentValues toValues(T value);

    /**
     * Leaves databaseName null, so a subclass using this constructor has to set it before any
     * operation. getHelper looks it up in a ConcurrentHashMap, whose get throws
     * NullPointerException on a null key.
     */
    protected BaseDao() {
    }

    /**
     * Derives the database name from primaryKey and makes sure a helper for it exists, so several
     * DAOs built with the same key share one helper.
     */
    protected BaseDao(String primaryKey) {
        this.databaseName = CipherDbLogic.newDbName(primaryKey);
        // Locking on BaseDao.class makes the check-then-put atomic, so two DAOs built at once for
        // the same name cannot create two helpers. clearAllCache is static synchronized, so it
        // takes the same lock and cannot interleave with this block.
        synchronized (BaseDao.class) {
            CipherDatabaseHelper helper = (CipherDatabaseHelper) helperCache.get(this.databaseName);
            if (helper == null) {
                LogUtil.d("DataBaseUtil", "CipherDB::DataBaseUtil databaseName: " + this.databaseName);
                helper = new CipherDatabaseHelper(this.databaseName);
                helperCache.put(this.databaseName, helper);
            }
        }
        this.tableName = (this.tableName == null ? getClass().getSimpleName() : this.tableName);
    }

    /**
     * Returns null once clearAllCache has emptied the map, until another constructor for the same
     * name refills it. getDatabase then throws NullPointerException. The single-statement
     * operations catch and log this, but the transactional ones call getDatabase outside their try
     * and let it escape.
     */
    public SecureDatabaseHelper getHelper() {
        return (SecureDatabaseHelper) helperCache.get(this.databaseName);
    }

    protected SQLiteDatabase getDatabase() {
        return getHelper().getDatabase();
    }

    /**
     * Helpers are closed before the maps are cleared, so no helper is dropped from the map while
     * still open.
     */
    public static synchronized void clearAllCache() {
        LogUtil.d("DataBaseUtil", "CipherDB::clearAllDBCache");

        closeAllHelpers(helperCache);

        clearAllUtils(utilsCache);
    }

    /**
     * Closes each non-null helper, then empties helperCache. Iterating a ConcurrentHashMap is
     * weakly consistent, so the loop does not throw ConcurrentModificationException.
     */
    private static void closeAllHelpers(Map<String, SecureDatabaseHelper> helpers) {
        for (Map.Entry<String, SecureDatabaseHelper> entry : helpers.entrySet()) {
            SecureDatabaseHelper helper = (SecureDatabaseHelper) entry.getValue();
            if (helper != null) {
                LogUtil.d("DataBaseUtil", "CipherDB::closeAllDatabaseHelper: " + helper);

                helper.close();
            }
        }
        helperCache.clear();
    }

    /**
     * Only logs each cached DAO and closes nothing for it, then empties utilsCache.
     */
    private static void clearAllUtils(Map<String, BaseDao> utils) {
        for (Map.Entry<String, BaseDao> entry : utils.entrySet()) {
            BaseDao util = (BaseDao) entry.getValue();
            if (util != null) {
                LogUtil.d("DataBaseUtil", "CipherDB::clearAllDatabaseUtils: " + util);
            }
        }
        utilsCache.clear();
    }

    // Intentionally empty hook.
    protected static void reportCall(Object orgsql, String method, String label) {
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    // Warns about calls that took longer than 10 ms.
    private void logElapsed(long startTime, String method) {
        // Wall-clock difference. For example, a start of 1000 and an end of 1015 gives 15, which
        // is warned; exactly 10 is not.
        long elapsed = System.currentTimeMillis() - startTime;
        String format = "Method \"" + method + "\" cost: " + elapsed;
        if (elapsed > 10L) {
            LogUtil.w("DataBaseUtil", format);
        }
    }

    /**
     * Returns the new row id, or -1 either when the insert throws or when SQLiteDatabase.insert
     * itself reports failure by returning -1.
     */
    public long insertValue(T value) {
        long result = -1L;
        long startTime = currentTime();
        try {
            result = getDatabase().insert(getTable(), null, toValues(value));
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
        }
        logElapsed(startTime, "insert(T value)");
        return result;
    }

    /**
     * Same as insertValue but takes ready-made ContentValues, so toValues is skipped; the timing
     * log reuses insertValue's label.
     */
    public long insert(ContentValues values) {
        long result = -1L;
        long startTime = currentTime();
        try {
            result = getDatabase().insert(getTable(), null, values);
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
        }
        logElapsed(startTime, "insert(T value)");
        return result;
    }

    /**
     * Inserts every value in one transaction, and an exception rolls all of them back and returns
     * false. A row that insert rejects by returning -1 does not throw, so the batch still commits
     * and returns true. An empty list also returns true.
     */
    public boolean insertList(List<T> values) {
        boolean result = false;
        long startTime = currentTime();

        SQLiteDatabase localDatabase = getDatabase();
        localDatabase.beginTransaction();
        try {
            for (T value : values) {
                localDatabase.insert(getTable(), null, toValues(value));
            }
            localDatabase.setTransactionSuccessful();
            result = true;
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise every
            // insert of this batch is rolled back.
            localDatabase.endTransaction();
        }
        logElapsed(startTime, "insert(List<T> values)");
        return result;
    }

    /**
     * Returns the row ids in input order, one per value, with -1 for any row that insert rejected.
     * An exception rolls back the whole batch and returns null rather than a partial list. An
     * empty input gives an empty list.
     */
    public List<Long> insertForIds(List<T> values) {
        List<Long> result = null;
        long startTime = currentTime();

        SQLiteDatabase localDatabase = getDatabase();
        localDatabase.beginTransaction();
        try {
            result = new ArrayList();
            for (T value : values) {
                result.add(Long.valueOf(localDatabase.insert(getTable(), null, toValues(value))));
            }
            localDatabase.setTransactionSuccessful();
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = null;
        } finally {
            localDatabase.endTransaction();
        }
        logElapsed(startTime, "insertForIds(List<T> values)");
        return result;
    }

    /**
     * True only if at least one row whose first column equals id changed; id 42 is bound as the
     * text "42". Zero matching rows and an exception both give false, so the caller cannot tell
     * them apart.
     */
    public boolean updateById(T value, long id) {
        boolean result = true;
        long startTime = currentTime();
        try {
            if (getDatabase().update(getTable(), toValues(value), getColumns()[0] + "=?", new String[]{
                    String.valueOf(id)}) <= 0) {
                result = false;
            }
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = false;
        }
        logElapsed(startTime, "update(T value, long id)");
        return result;
    }

    /**
     * Same as updateById but binds the string key unchanged.
     */
    public boolean updateByKey(T value, String id) {
        boolean result = true;
        long startTime = currentTime();
        try {
            if (getDatabase().update(getTable(), toValues(value), getColumns()[0] + "=?", new String[]{
                    id}) <= 0) {
                result = false;
            }
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = false;
        }
        logElapsed(startTime, "update(T value, String id)");
        return result;
    }

    /**
     * Updates only the columns present in values, matching rows on the column named by item. item
     * is concatenated into SQL, so it must be a column name.
     */
    public boolean updateField(ContentValues values, String item, long id) {
        boolean result = true;
        long startTime = currentTime();
        try {
            if (getDatabase().update(getTable(), values, item + "=?", new String[]{String.valueOf(id)}) <= 0) {
                result = false;
            }
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = false;
        }
        logElapsed(startTime, "update(ContentValues value, String item, long id)");
        return result;
    }

    /**
     * String-keyed counterpart of updateField. For example, item "path" with fileName "a.txt" runs
     * path=? with "a.txt" bound.
     */
    public boolean updateFieldWithValue(ContentValues values, String item, String fileName) {
        boolean result = true;
        long startTime = currentTime();
        try {
            if (getDatabase().update(getTable(), values, item + "=?", new String[]{fileName}) <= 0) {
                result = false;
            }
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = false;
        }
        logElapsed(startTime, "update(ContentValues value, String item, String fileName)");
        return result;
    }

    /**
     * Passes where and args straight through and returns true only when some row changed. A null
     * where updates every row of the table.
     */
    public boolean updateWhere(ContentValues values, String where, String[] args) {
        boolean result = false;
        long startTime = currentTime();
        try {
            if (getDatabase().update(getTable(), values, where, args) > 0) {
                result = true;
            }
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
        }
        logElapsed(startTime, "update(ContentValues value, String where, String[] args)");
        return result;
    }

    /**
     * Like updateById but keyed on the column named by idKey instead of the first column of
     * getColumns().
     */
    public boolean updateByColumn(String idKey, T value, long id) {
        boolean result = true;
        long startTime = currentTime();
        try {
            if (getDatabase().update(getTable(), toValues(value), idKey + "=?", new String[]{String.valueOf(id)}) <= 0) {
                result = false;
            }
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = false;
        }
        logElapsed(startTime, "update1(String idKey, T value, long id)");
        return result;
    }

    // Returns whether the last update in the batch changed any row.
    public boolean updateBatch(List<ContentValues> values, String key, long[] ids) {
        boolean result = false;
        long startTime = currentTime();

        SQLiteDatabase localDatabase = getDatabase();
        localDatabase.beginTransaction();
        try {
            String where = key + "=?";
            // Pairs values.get(i) with ids[i]. Extra ids are ignored, while fewer ids than values
            // throws ArrayIndexOutOfBoundsException, which is caught and rolls back the batch.
            // Example: three values with ids 5, 7 and 9, where 9 matches nothing, return false
            // even though rows 5 and 7 changed and the transaction committed.
            for (int i = 0; i < values.size(); ) {
                String[] args = {Long.toString(ids[i])};
                result = localDatabase.update(getTable(), (ContentValues) values.get(i), where, args) > 0;i++;
            }
            localDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = false;
        } finally {
            localDatabase.endTransaction();
        }
        logElapsed(startTime, "update1(List<ContentValues> list, String key, long[] ids)");
        return result;
    }

    /**
     * Deletes by the first column of getColumns(). Returns false when no row matched or the delete
     * threw.
     */
    public boolean deleteById(long id) {
        boolean result = true;
        long startTime = currentTime();
        try {
            if (getDatabase().delete(getTable(), getColumns()[0] + "=?", new String[]{String.valueOf(id)}) <= 0) {
                result = false;
            }
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = false;
        }
        logElapsed(startTime, "delete(long id)");
        return result;
    }

    /**
     * Runs the same whereClause once per argument array inside one transaction, so each array must
     * supply one value per ? in it. True means no statement threw, not that any row was deleted.
     */
    boolean deleteWithArgs(String whereClause, List<String[]> values) {
        boolean result = false;
        long startTime = currentTime();

        SQLiteDatabase localDatabase = getDatabase();
        localDatabase.beginTransaction();
        try {
            for (int i = 0; i < values.size(); i++) {
                localDatabase.delete(getTable(), whereClause, (String[]) values.get(i));
            }
            localDatabase.setTransactionSuccessful();
            result = true;
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = false;
        } finally {
            localDatabase.endTransaction();
        }
        logElapsed(startTime, "delete(String whereClause, List<String[]> values)");
        return result;
    }

    /**
     * True unless something throws; how many rows matched does not matter. A null element in ids
     * fails when unboxed to long, which rolls back every delete in the batch and returns false.
     */
    public boolean deleteIds(Long[] ids) {
        boolean result = true;
        long startTime = currentTime();

        SQLiteDatabase localDatabase = getDatabase();
        localDatabase.beginTransaction();
        try {
            for (long id : ids) {
                localDatabase.delete(getTable(), getColumns()[0] + "=?", new String[]{String.valueOf(id)});
            }
            localDatabase.setTransactionSuccessful();
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = false;
        } finally {
            localDatabase.endTransaction();
        }
        logElapsed(startTime, "delete(long[] ids)");
        return result;
    }

    /**
     * Deletes pairs taken by index, binding baseMsgIds.get(i) to the first ? and
     * oppositeUids.get(i) to the second. A shorter oppositeUids throws IndexOutOfBoundsException
     * and rolls back the batch, and its extra entries are ignored. A null element binds the text
     * "null".
     */
    boolean deletePairs(String whereClause, List<Long> baseMsgIds, List<Long> oppositeUids) {
        boolean result = true;
        long startTime = currentTime();

        SQLiteDatabase localDatabase = getDatabase();
        localDatabase.beginTransaction();
        try {
            for (int i = 0; i < baseMsgIds.size(); i++) {
                String[] args = {String.valueOf(baseMsgIds.get(i)), String.valueOf(oppositeUids.get(i))};
                localDatabase.delete(getTable(), whereClause, args);
            }
            localDatabase.setTransactionSuccessful();
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = false;
        } finally {
            localDatabase.endTransaction();
        }
        logElapsed(startTime, "delete(String whereClause, List<Long> baseMsgIds, List<Long> oppositeUids)");
        return result;
    }

    /**
     * A single statement inside a transaction, true only if at least one row was deleted. A null
     * whereClause deletes every row, so it returns true only on a non-empty table.
     */
    public boolean deleteWhere(String whereClause, String[] values) {
        boolean result = true;
        long startTime = currentTime();

        SQLiteDatabase localDatabase = getDatabase();
        localDatabase.beginTransaction();
        try {
            result = localDatabase.delete(getTable(), whereClause, values) > 0;
            localDatabase.setTransactionSuccessful();
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = false;
        } finally {
            localDatabase.endTransaction();
        }
        logElapsed(startTime, "delete(String whereClause, String[] values)");
        return result;
    }

    /**
     * Failures are only logged; the caller gets no result.
     */
    public void deleteAll() {
        long startTime = currentTime();

        SQLiteDatabase localDatabase = getDatabase();
        localDatabase.beginTransaction();
        try {
            localDatabase.delete(getTable(), null, null);
            localDatabase.setTransactionSuccessful();
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
        } finally {
            localDatabase.endTransaction();
        }
        logElapsed(startTime, "deleteAllFromDB()");
    }

    /**
     * Returns the first row whose first column equals id, or null when no row matches or the query
     * failed. The cursor is closed before returning.
     */
    public T get(long id) {
        Object result = null;
        long startTime = currentTime();
        Cursor cursor = queryFull(getColumns(), getColumns()[0] + "=?", new String[]{String.valueOf(id)}, null, null, null, null);
        if ((cursor != null) && (cursor.moveToFirst())) {
            result = fromCursor(cursor);
        }
        closeCursor(cursor);
        logElapsed(startTime, "get(long id)");
        return (T) result;
    }

    /**
     * String-keyed counterpart of get(long), binding id unchanged.
     */
    public T get(String id) {
        Object result = null;
        long startTime = currentTime();
        Cursor cursor = queryFull(getColumns(), getColumns()[0] + "=?", new String[]{id}, null, null, null, null);
        if ((cursor != null) && (cursor.moveToFirst())) {
            result = fromCursor(cursor);
        }
        closeCursor(cursor);
        logElapsed(startTime, "get(String id)");
        return (T) result;
    }

    /**
     * Every row of the table in orderBy order, with null leaving the order to SQLite. readList
     * closes the cursor, so the caller never sees it.
     */
    public List<T> findList(String orderBy) {
        Cursor cursor = queryCursor(null, null, orderBy);
        return readList(cursor);
    }

    public List<T> findListBy(String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = queryCursor(selection, selectionArgs, orderBy);
        return readList(cursor);
    }

    public List<T> findListWithOrder(String selection, String[] selectionArgs, String orderBy, String limit) {
        Cursor cursor = queryCursorWithOrder(selection, selectionArgs, orderBy, limit);
        return readList(cursor);
    }

    /**
     * The returned cursor, which may be null after a failure, belongs to the caller, who must
     * close it, for example with closeCursor. The same holds for the other methods here that
     * return a Cursor.
     */
    public Cursor queryOrdered(String sortOrder) {
        return queryFull(getColumns(), null, null, null, null, sortOrder, null);
    }

    public Cursor queryCursor(String selection, String[] selectionArgs, String sortOrder) {
        return queryFull(getColumns(), selection, selectionArgs, null, null, sortOrder, null);
    }

    Cursor queryCursorWithOrder(String selection, String[] selectionArgs, String sortOrder, String limit) {
        return queryFull(getColumns(), selection, selectionArgs, null, null, sortOrder, limit);
    }

    public Cursor queryColumns(String[] columns, String selection, String[] selectionArgs) {
        return queryFull(columns, selection, selectionArgs, null, null, null, null);
    }

    Cursor queryColumnsOrdered(String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        return queryFull(columns, selection, selectionArgs, null, null, sortOrder, null);
    }

    public Cursor queryColumnsLimited(String[] columns, String selection, String[] selectionArgs, String sortOrder, String limit) {
        return queryFull(columns, selection, selectionArgs, null, null, sortOrder, limit);
    }

    /**
     * Count of all rows, or 0 if the query fails.
     */
    public int getCount() {
        return countWhere(null, null);
    }

    /**
     * Appends selection to the SQL: with table t, "uid=?" gives "select count(*) from t WHERE
     * uid=?", with selectionArgs bound to the ?s. A null or empty selection counts every row. A
     * failed query or an unreadable result yields 0.
     */
    public int countWhere(String selection, String[] selectionArgs) {
        int result = 0;
        long startTime = currentTime();
        String sql = "select count(*) from " + getTable();
        if ((selection != null) && (selection.length() > 0)) {
            sql = sql + " WHERE " + selection;
        }
        Cursor cursor = rawQuery(sql, selectionArgs);
        if ((cursor != null) && (cursor.moveToFirst()))
            try {
                result = cursor.getInt(0);
            } catch (Exception | Error e) {
                LogUtil.e("DataBaseUtil", e.getMessage());
            } finally {
                cursor.close();
            }
        logElapsed(startTime, "getCount(String selection, String[] selectionArgs)");
        return result;
    }

    /**
     * Returns up to nRows rows. With table t, nRows 5 and selection "a=?" run "select * from t
     * where a=? limit 5"; an nRows of zero or less drops the limit. select * returns every table
     * column rather than the getColumns() projection.
     */
    List<T> topRows(int nRows, String selection, String[] selectionArgs) {
        long startTime = currentTime();
        String sql = "select * from " + getTable();
        if ((selection != null) && (selection.length() > 0)) {
            sql = sql + " where " + selection;
        }
        if (nRows > 0) {
            sql = sql + " limit " + nRows;
        }
        Cursor cursor = rawQuery(sql, selectionArgs);
        // Timing is logged before readList runs, so it covers the query but not the reading of
        // rows.
        logElapsed(startTime, "top(String selection, String[] selectionArgs)");
        return readList(cursor);
    }

    /**
     * Shared query path for get and the find and query methods. It returns null instead of
     * throwing when the query fails, so callers check for null.
     */
    private Cursor queryFull(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        Cursor cursor = null;
        long startTime = currentTime();
        try {
            cursor = getDatabase().query(getTable(), columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
        }
        logElapsed(startTime, "find(String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)");
        return cursor;
    }

    /**
     * Runs caller-built SQL with selectionArgs bound to its ? placeholders. Returns null on
     * failure, and the caller must close the returned cursor.
     */
    protected Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = null;
        long startTime = currentTime();
        try {
            cursor = getDatabase().rawQuery(sql, selectionArgs);
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
        }
        logElapsed(startTime, "query(String sql, String[] selectionArgs)");
        return cursor;
    }

    /**
     * Returns the first matching row or null; limit "1" keeps the query to one row. Only Exception
     * is caught, so an Error from fromCursor propagates, though finally still closes the cursor.
     */
    public T findOneWhere(String selection, String[] selectionArgs) {
        Object result = null;
        long startTime = currentTime();
        Cursor cursor = null;
        try {
            cursor = queryFull(getColumns(), selection, selectionArgs, null, null, null, "1");
            if ((cursor != null) && (cursor.moveToFirst())) {
                result = fromCursor(cursor);
            }
        } catch (Exception e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        logElapsed(startTime, "findABySelection(String selection, String[] selectionArgs)");
        return (T) result;
    }

    /**
     * Like findOneWhere but returns the first row in sortOrder. For example, "ts DESC" returns the
     * row with the largest ts.
     */
    protected T findOneOrdered(String selection, String[] selectionArgs, String sortOrder) {
        Object result = null;
        long startTime = currentTime();
        Cursor cursor = queryFull(getColumns(), selection, selectionArgs, null, null, sortOrder, "1");
        if ((cursor != null) && (cursor.moveToFirst())) {
            result = fromCursor(cursor);
        }
        closeCursor(cursor);
        logElapsed(startTime, "findABySelection(String selection, String[] selectionArgs, String orderBy)");
        return (T) result;
    }

    /**
     * True unless execSQL throws, in which case the error and its stack trace are logged.
     */
    protected boolean execSql(String sql) {
        boolean result = true;
        long startTime = currentTime();
        try {
            getDatabase().execSQL(sql);
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            e.printStackTrace();
            result = false;
            logElapsed(startTime, "execSQL(String sql)");
        }
        return result;
    }

    /**
     * Accepts null and already-closed cursors, so it can run in finally blocks after a failed
     * query.
     */
    public static void closeCursor(Cursor cursor) {
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }
    }

    /**
     * Writes each value with replace, which is SQLite's INSERT OR REPLACE, so a row conflicting on
     * a unique or primary key is removed first. An exception rolls back the whole list and is only
     * logged.
     */
    public void replaceAll(List<T> values) {
        long startTime = currentTime();

        SQLiteDatabase localDatabase = getDatabase();
        localDatabase.beginTransaction();
        try {
            for (T value : values) {
                localDatabase.replace(getTable(), null, toValues(value));
            }
            localDatabase.setTransactionSuccessful();
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
        } finally {
            localDatabase.endTransaction();
        }
        logElapsed(startTime, "replace(List<T> values)");
    }

    /**
     * True unless replace throws; a -1 result from replace is not checked, so it still returns
     * true.
     */
    public boolean replaceOne(T t) {
        boolean result = true;
        long startTime = currentTime();
        try {
            getDatabase().replace(getTable(), null, toValues(t));
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = false;
        }
        logElapsed(startTime, "replace(T t)");
        return result;
    }

    /**
     * Reads every row through fromCursor and always closes the cursor. A null cursor gives an
     * immutable empty list, and a failure while reading discards the rows already read and also
     * returns an immutable empty list. Otherwise the result is a new ArrayList, possibly empty.
     */
    protected List<T> readList(Cursor cursor) {
        long startTime = currentTime();
        List<T> result = null;
        try {
            if (cursor == null) {
                result = Collections.emptyList();
            } else {
                result = new ArrayList();
                if (cursor.moveToFirst()) {
                    do {
                        result.add(fromCursor(cursor));
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception | Error e) {
            LogUtil.e("DataBaseUtil", e.getMessage());
            result = Collections.emptyList();
        } finally {
            closeCursor(cursor);
        }
        logElapsed(startTime, "createFromCursor(Cursor cursor)");
        return result;
    }

    public static int getInt(Cursor cursor, String colname) {
        // getColumnIndex returns -1 for a name missing from the cursor's columns, so colname has
        // to be part of the query's projection.
        return cursor.getInt(cursor.getColumnIndex(colname));
    }

    public static long getLong(Cursor cursor, String colname) {
        return cursor.getLong(cursor.getColumnIndex(colname));
    }

    public static boolean getBoolean(Cursor cursor, String colname) {
        // Only a stored 1 reads as true; 0, 2 or -1 all read as false.
        return cursor.getInt(cursor.getColumnIndex(colname)) == 1;
    }

    public static String getString(Cursor cursor, String colname) {
        return cursor.getString(cursor.getColumnIndex(colname));
    }

    /* ---- the same operations under the names the DAOs and their callers use ---- */

    public long insert(T value) {
        return insertValue(value);
    }

    public boolean insertAll(List<T> values) {
        return insertList(values);
    }

    public void saveAll(List<T> values) {
        replaceAll(values);
    }

    public boolean save(T value) {
        // Uses replace, so an existing row with the same key is overwritten instead of being
        // rejected as insert would do.
        return replaceOne(value);
    }

    public boolean updateValue(T value, long id) {
        return updateById(value, id);
    }

    public boolean update(T value, long id) {
        return updateById(value, id);
    }

    public boolean updateByRowId(T value, long id) {
        return updateById(value, id);
    }

    public boolean deleteByIds(Long[] ids) {
        return deleteIds(ids);
    }

    public boolean delete(String whereClause, String[] whereArgs) {
        return deleteWhere(whereClause, whereArgs);
    }

    public void clearAll() {
        deleteAll();
    }

    public boolean updateColumnById(String column, T value, long id) {
        return updateByColumn(column, value, id);
    }

    /**
     * Updates the rows whose column holds the value's own value of that column.
     */
    public boolean updateByColumn(T value, String column) {
        // Reads the value's own entry for that column. For example, column "uid" with uid 7
        // overwrites every row whose uid is 7 with all of this value's fields.
        ContentValues values = toValues(value);
        return updateFieldWithValue(values, column, values.getAsString(column));
    }

    public boolean updateValuesById(ContentValues values, String item, long id) {
        return updateField(values, item, id);
    }

    /**
     * These overloads differ only in the id's type: update(values, "uid", 5L) and update(values,
     * "uid", "5") both bind the text "5".
     */
    public boolean update(ContentValues values, String item, long id) {
        return updateField(values, item, id);
    }

    public boolean updateValuesByArg(ContentValues values, String item, String value) {
        return updateFieldWithValue(values, item, value);
    }

    public boolean update(ContentValues values, String item, String value) {
        return updateFieldWithValue(values, item, value);
    }

    public boolean updateValuesByArgs(ContentValues values, String where, String[] args) {
        return updateWhere(values, where, args);
    }

    public boolean batchUpdate(List<ContentValues> values, String key, long[] ids) {
        return updateBatch(values, key, ids);
    }

    public List<T> findListBy(String selection, String[] selectionArgs, String orderBy, String limit) {
        return findListWithOrder(selection, selectionArgs, orderBy, limit);
    }

    public T querySingle(String selection, String[] selectionArgs) {
        return findOneWhere(selection, selectionArgs);
    }

    public T queryFirst(String selection, String[] selectionArgs) {
        return findOneWhere(selection, selectionArgs);
    }
}
