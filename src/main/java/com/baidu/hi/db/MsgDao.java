package com.baidu.hi.db;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.CipherDatabaseHelper;
import com.baidu.hi.database.MsgSQLHelper;
import com.baidu.hi.logic.CipherDbLogic;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Checks that the current account's message database opens with the current key.
 */
public final class MsgDao {

    private static final MsgDao INSTANCE = new MsgDao();

    private MsgDao() {
    }

    public static MsgDao getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the message database and reads its message table; throws the SQLException of a file
     * that the key can't open.
     */
    public void verifyDatabase() {
        MsgSQLHelper helper = new MsgSQLHelper(CipherDbLogic.msgDbName(AccountUtil.getInstance().getImidString()));
        try {
            SQLiteDatabase db = helper.getDatabase();
            CipherDatabaseHelper.probeTable(db, "message");
        } finally {
            helper.close();
        }
    }
}
