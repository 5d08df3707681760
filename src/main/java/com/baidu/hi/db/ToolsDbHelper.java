package com.baidu.hi.db;

import android.content.Context;

import com.baidu.hi.database.ToolsSQLHelper;

/**
 * The tools (local log) database's helpers as the key handling sees them.
 */
public final class ToolsDbHelper {

    private ToolsDbHelper() {
    }

    public static void clearCache() {
        ToolsSQLHelper.closeAll();
    }

    public static void deleteDatabase(Context context, String dbName) {
        ToolsSQLHelper.deleteDatabaseFiles(context, dbName);
    }
}
