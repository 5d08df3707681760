/*
 * Base helper for the encrypted databases: it passes the context, file name, cursor factory,
 * version and hook straight to SQLCipher's SQLiteOpenHelper, and getWritableDb forwards to the
 * subclass's getDatabase.
 */
package com.baidu.hi.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class SecureDatabaseHelper extends SQLiteOpenHelper {
    protected SecureDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, SQLiteDatabaseHook hook) {
        super(context, name, factory, version, hook);
    }

    public abstract SQLiteDatabase getDatabase();

    public SQLiteDatabase getWritableDb() {
        return getDatabase();
    }
}
