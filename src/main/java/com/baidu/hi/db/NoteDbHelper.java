package com.baidu.hi.db;

import android.content.Context;

import com.baidu.hi.database.NoteSQLHelper;

/**
 * The note database's helpers as the key handling sees them.
 */
public final class NoteDbHelper {

    private NoteDbHelper() {
    }

    public static void clearCache() {
        NoteSQLHelper.closeAllHelpers();
    }

    public static void deleteDatabase(Context context, String dbName) {
        NoteSQLHelper.deleteDatabase(context, dbName);
    }
}
