/*
 * Base for DAOs on the per-account tools database: the constructor derives the database name from
 * the account id and registers one encrypted helper per name, created at most once under the class
 * lock.
 */
package com.baidu.hi.database;

import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.utils.LogUtil;

public abstract class ToolsDBUtil<T> extends BaseDao<T> {

    ToolsDBUtil(String imid, String key) {
        synchronized (ToolsDBUtil.class) {
            databaseName = CipherDbLogic.toolsDbName(imid);
            if (helperCache.get(databaseName) == null) {
                LogUtil.d("ToolsDBUtil", "CipherDB::ToolsDBUtil databaseName: " + databaseName);
                ToolsSQLHelper helper = new ToolsSQLHelper(databaseName, key);
                helperCache.put(databaseName, helper);
            }
        }
    }
}
