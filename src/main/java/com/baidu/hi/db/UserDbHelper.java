package com.baidu.hi.db;

import android.content.Context;

import com.baidu.hi.database.CipherDatabaseHelper;

/**
 * The user database's helpers as the key handling sees them: closed when the key changes, deleted
 * with the account's data.
 */
public final class UserDbHelper {

    private UserDbHelper() {
    }

    public static void clearCache() {
        CipherDatabaseHelper.clearCache();
    }

    public static void deleteDatabase(Context context, String dbName) {
        CipherDatabaseHelper.deleteDatabase(context, dbName);
    }
}
