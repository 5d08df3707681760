/*
 * Base class for DAOs on the per-account encrypted message database. The constructor derives the
 * database name from the account id and registers one MsgSQLHelper per name in helperCache, and
 * getDatabaseHelper hands that helper back to subclasses. statementCache holds compiled statements
 * shared by all subclasses until closeAllStatements closes and empties it.
 */
package com.baidu.hi.database;

import com.baidu.hi.logic.CipherDbLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteStatement;

/**
 * 消息数据库操作的基类
 * 
 */
public abstract class MsgDataBaseUtil<T> extends BaseDao<T> {

    /**
     * 缓存的SQLiteStatement
     * */
    static final Hashtable<String, SQLiteStatement> statementCache = new Hashtable<String, SQLiteStatement>();

    public MsgDataBaseUtil(String imid) {
        databaseName = CipherDbLogic.msgDbName(imid);
        // The check and insert run under the class lock, so DAOs built concurrently for one
        // account share a single helper and therefore a single open handle.
        synchronized (MsgDataBaseUtil.class) {
            if (null == helperCache.get(databaseName)) {
                LogUtil.d("MsgDataBaseUtil", "CipherDB::MsgDataBaseUtil databaseName: " + databaseName);
                MsgSQLHelper databaseHelper = new MsgSQLHelper(databaseName);
                helperCache.put(databaseName, databaseHelper);
            }
        }
    }

    public static void closeAllStatements() {
        try {
            // Any exception while closing is printed and swallowed. In that case the clear below
            // is skipped and the entries stay in the cache.
            Set<Map.Entry<String, SQLiteStatement>> set = statementCache.entrySet();
            Iterator<Map.Entry<String, SQLiteStatement>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<String, SQLiteStatement> entry = it.next();
                SQLiteStatement statement = entry.getValue();
                if(statement != null){
                	statement.close();
                }
            }
            statementCache.clear();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Deletes the message row with this row id.
     */
    public boolean removeByMsgId(long msgId) {
        // Matches the _id row key, not the msg_id column. The boolean result comes straight from
        // deleteWhere.
        return deleteWhere("_id=?", new String[]{String.valueOf(msgId)});
    }

    protected MsgSQLHelper getDatabaseHelper() {
        return (MsgSQLHelper) getHelper();
    }
}
