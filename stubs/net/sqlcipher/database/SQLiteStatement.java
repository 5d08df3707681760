// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement: a compiled statement handed on
// to android.database.sqlite.SQLiteStatement. It keeps its SQL text for getSql().
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;
    private final String sql;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement, String sql) {
        this.statement = statement;
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void execute() {
        try {
            statement.execute();
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.wrap(e);
        }
    }

    public long executeInsert() {
        try {
            return statement.executeInsert();
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.wrap(e);
        }
    }

    public int executeUpdateDelete() {
        try {
            return statement.executeUpdateDelete();
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.wrap(e);
        }
    }

    public long simpleQueryForLong() {
        try {
            return statement.simpleQueryForLong();
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.wrap(e);
        }
    }

    public String simpleQueryForString() {
        try {
            return statement.simpleQueryForString();
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.wrap(e);
        }
    }

    public void close() {
        statement.close();
    }
}
