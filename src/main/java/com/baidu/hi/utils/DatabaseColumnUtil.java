/*
 * Adds a column to an SQLCipher table only when the column is missing, then fills every existing
 * row with an initial value. addColumnIfAbsent asks hasColumn, which runs a one-row probe of the
 * table and then reads the column names from an empty result. If the column is absent, it runs the
 * ALTER TABLE from buildAddColumnSql and then a table-wide update.
 */
package com.baidu.hi.utils;

import android.content.ContentValues;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseColumnUtil {

    public static void addColumnIfAbsent(final SQLiteDatabase database,
                                         final String table,
                                         final String column,
                                         final String type,
                                         final String initValue) {
        // Any exception inside hasColumn counts as absent, so this branch also runs when the probe
        // query itself failed.
        if (!hasColumn(database, table, column)) {
            // add a column
            database.execSQL(buildAddColumnSql(table, column, type));
            // update value
            final ContentValues values = new ContentValues();
            values.put(column, initValue);
            // A null where clause updates every row, so rows that existed before the ALTER also
            // get initValue, stored through the String overload of ContentValues.put.
            database.update(table, values, null, null);
        }
    }

    private static boolean hasColumn(final SQLiteDatabase database, final String table, final String column) {
        Cursor cursor = null;
        try {
            probeTable(database, table);
            // 验证某个字段的语句
            final String probeDotsColumnSQL = "SELECT * FROM " + table + " LIMIT 0";
            cursor = database.rawQuery(probeDotsColumnSQL, null);
            // LIMIT 0 returns no rows, but the cursor still carries the table's column names, so
            // getColumnIndex gives -1 only for a missing column.
            return cursor != null && cursor.getColumnIndex(column) != -1;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private static void probeTable(final SQLiteDatabase database, final String table) {
        Cursor c = null;
        try {
            // 验证某个表是否存在的语句
            final String probeTable = "SELECT * FROM " + table + " LIMIT 1 OFFSET 0";
            c = database.rawQuery(probeTable, null);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (null != c && !c.isClosed()) {
                c.close();
            }
        }
    }

    private static String buildAddColumnSql(final String table, final String column, final String type) {
        // Only the column name is bracketed, so a name that clashes with an SQL keyword still
        // parses. Example: table t, column c and type TEXT give alter table t add [c] TEXT.
        return "alter table " + table + " add [" + column + "] " + type;
    }

}
