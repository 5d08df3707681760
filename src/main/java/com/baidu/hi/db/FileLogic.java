package com.baidu.hi.db;

import com.baidu.hi.database.BaseDao;

/**
 * The cached DAOs and database helpers as the key handling sees them.
 */
public final class FileLogic {

    private FileLogic() {
    }

    /**
     * Closes the cached helpers and drops the cached DAOs, so the next DAO opens its database with
     * the current key.
     */
    public static void clearAllCache() {
        BaseDao.clearAllCache();
    }
}
