// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (encrypted SQLite for Android).
// Its native library does not load on the JVM, so this class hands every call on to
// android.database.sqlite.SQLiteDatabase (real SQLite under Robolectric). Passwords are taken and
// not enforced: the file is plain SQLite. Errors come out as this package's exceptions. Android
// keeps compiled queries by their text and would answer a query compiled before a schema change
// (ALTER TABLE, ...) with the old columns; SQLCipher compiles queries afresh, so after a schema
// change each query text gets a comment that names the change, and is compiled anew.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteQueryBuilder;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    /** Makes the cursors of a query; the stand-in keeps the interface for callers that pass one. */
    public interface CursorFactory {
        Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query);
    }

    private static final AtomicInteger SCHEMA_CHANGES = new AtomicInteger();

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The encrypted build loads its native libraries here; plain SQLite needs nothing loaded. */
    public static void loadLibs(Context context) {
    }

    public static void loadLibs(Context context, File workingDir) {
    }

    public static int releaseMemory() {
        return android.database.sqlite.SQLiteDatabase.releaseMemory();
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openOrCreateDatabase(file.getPath(), password, factory, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openOrCreateDatabase(path, password, factory, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY | OPEN_READWRITE, hook);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return openDatabase(path, password, factory, flags, null);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        try {
            // The factory argument is dropped and android's default cursors are used, wrapped as
            // CipherCursor by rawQuery; in SQLCipher the factory makes the cursors of the opened
            // database, so a custom factory has no effect here.
            SQLiteDatabase opened = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
            if (hook != null) {
                // preKey and postKey run one right after the other with no key set between them,
                // whereas SQLCipher applies the password as the key after preKey and before
                // postKey; whatever postKey runs here meets an unkeyed, plain file.
                hook.preKey(opened);
                hook.postKey(opened);
            }
            return opened;
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    /** The database that this stand-in hands calls on to. */
    public android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
        return db;
    }

    /** Runs one statement, also one that returns rows (a PRAGMA that answers, for example). */
    public void rawExecSQL(String sql) {
        try {
            int type = DatabaseUtils.getSqlStatementType(sql);
            if (type == DatabaseUtils.STATEMENT_PRAGMA || type == DatabaseUtils.STATEMENT_SELECT) {
                android.database.Cursor c = db.rawQuery(sql, null);
                try {
                    c.getCount();
                } finally {
                    c.close();
                }
            } else {
                db.execSQL(sql);
                noteSchemaChange(type);
            }
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    private static void noteSchemaChange(int statementType) {
        if (statementType == DatabaseUtils.STATEMENT_DDL) {
            SCHEMA_CHANGES.incrementAndGet();
        }
    }

    /** The query text, marked with the number of schema changes so far when there were any. */
    private static String fresh(String sql) {
        int changes = SCHEMA_CHANGES.get();
        if (changes == 0 || DatabaseUtils.getSqlStatementType(sql) != DatabaseUtils.STATEMENT_SELECT) {
            return sql;
        }
        return sql + " /* schema " + changes + " */";
    }

    public void execSQL(String sql) throws SQLException {
        try {
            int type = DatabaseUtils.getSqlStatementType(sql);
            if (type == DatabaseUtils.STATEMENT_PRAGMA) {
                rawExecSQL(sql);
            } else {
                db.execSQL(sql);
                noteSchemaChange(type);
            }
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) throws SQLException {
        try {
            db.execSQL(sql, bindArgs);
            noteSchemaChange(DatabaseUtils.getSqlStatementType(sql));
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new CipherCursor(db.rawQuery(fresh(sql), selectionArgs));
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public Cursor rawQuery(String sql, Object[] args) {
        String[] strings = null;
        if (args != null) {
            strings = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                strings[i] = args[i] == null ? null : String.valueOf(args[i]);
            }
        }
        return rawQuery(sql, strings);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return rawQuery(SQLiteQueryBuilder.buildQueryString(distinct, table, columns, selection, groupBy, having,
                orderBy, limit), selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) throws SQLException {
        try {
            return new SQLiteStatement(db.compileStatement(fresh(sql)), sql);
        } catch (android.database.SQLException e) {
            throw wrap(e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    /** SQLite locks for itself; the setting is kept for the callers and changes nothing. */
    public void setLockingEnabled(boolean lockingEnabled) {
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public String getPath() {
        return db.getPath();
    }

    public void close() {
        db.close();
    }

    static SQLException wrap(android.database.SQLException e) {
        if (e instanceof android.database.sqlite.SQLiteException) {
            return new SQLiteException(e.getMessage(), e);
        }
        return new SQLException(e.getMessage(), e);
    }

    /** A cursor of the android database, under SQLCipher's cursor type. */
    static final class CipherCursor extends android.database.CursorWrapper implements Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "SQLiteDatabase: %s", db.getPath());
    }
}
