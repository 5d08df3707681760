package com.baidu.hi.db;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.CipherDatabaseHelper;
import com.baidu.hi.logic.CipherDbLogic;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Checks that the current account's user database opens with the current key.
 */
public final class UserDao {

    private static final UserDao INSTANCE = new UserDao();

    private UserDao() {
    }

    public static UserDao getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the user database and reads its friends table; throws the SQLException of a file that
     * the key can't open ("file is encrypted or is not a database").
     */
    public void verifyDatabase() {
        CipherDatabaseHelper helper = new CipherDatabaseHelper(
                CipherDbLogic.newDbName(AccountUtil.getInstance().getImidString()));
        try {
            SQLiteDatabase db = helper.getDatabase();
            CipherDatabaseHelper.probeTable(db, "friends");
        } finally {
            helper.close();
        }
    }
}
