/*
 * Base for group-app DAOs: building one registers a shared encrypted-database helper for each
 * database name.
 */
package com.baidu.hi.group.database;

import com.baidu.hi.database.BaseDao;
import com.baidu.hi.database.MsgDataBaseUtil;
import com.baidu.hi.logic.CipherDbLogic;

abstract class GroupAppBaseDBUtil<T> extends BaseDao<T> {

    GroupAppBaseDBUtil(String dbName) {
        super();
        // Locking makes the lookup and the insert one step, so DAOs built at the same moment for
        // one name share a single helper.
        synchronized (MsgDataBaseUtil.class) {
            databaseName = CipherDbLogic.groupAppDbName(dbName);
            GroupAppCacheHelper groupAppCacheHelper =
                    (GroupAppCacheHelper) helperCache.get(databaseName);
            if (groupAppCacheHelper == null) {
                groupAppCacheHelper = new GroupAppCacheHelper(databaseName);
                helperCache.put(databaseName, groupAppCacheHelper);
            }
        }
    }
}
