package com.baidu.hi.db;

import android.content.Context;

import com.baidu.hi.database.MsgSQLHelper;

/**
 * The message database's helpers as the key handling sees them.
 */
public final class MsgDbHelper {

    private MsgDbHelper() {
    }

    public static void clearCache() {
        MsgSQLHelper.closeAllHelpers();
    }

    public static void deleteDatabase(Context context, String dbName) {
        MsgSQLHelper.deleteDatabase(context, dbName);
    }
}
