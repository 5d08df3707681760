// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook: the callbacks that run
// around keying a database. The stand-in open helper calls preKey and postKey when it opens one.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
