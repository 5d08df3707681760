/*
 * A BaseDao subclass that stores pinned events in the "pinevent" table, with one instance for each
 * account ID, cached in utilsCache. BaseDao reaches the table through getTable, getColumns,
 * fromCursor and toValues, which map between PinEvent fields and columns by name.
 * findByChatAndType reads one chat's rows whose template is "NORMAL", and deleteEvent removes one
 * row by its uuid inside a transaction. getInstance returns null when no account ID is available,
 * so callers need an account before they use the database.
 */
package com.baidu.hi.pinevent;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.bean.response.PinEventListResponse;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.utils.LogUtil;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class PinEventDBUtil extends BaseDao {

    /**
     * Every query and delete here names this table, and getTable hands the same name to BaseDao.
     */
    private static final String TABLE = "pinevent";

    private static final String AGENT_ID = "agent_id";

    private static final String CORP_ID = "corp_id";

    private static final String CHAT_ID = "chat_id";

    private static final String CHAT_TYPE = "chat_type";

    private static final String MSG_DATA_ID= "msg_data_id";

    private static final String MSG_DATA= "msg_data";

    private static final String MSG_DATA_TEMPLATE= "msg_data_template";

    private static final String MSG_DATA_TYPE= "msg_data_type";

    private static final String MSG_DATA_TAG= "msg_data_tag";

    private static final String STATUS= "status";

    private static final String CREATETIME= "createtime";

    private static final String TIMESTAMP= "timestamp";

    private static final String UUID = "uuid";

    private static final String AGENTNAME = "agent_name";

    private static final String UPDATETIME = "updatetime";




    /**
     * Column list handed to BaseDao through getColumns. readPinEvent looks each column up by name,
     * so the order here does not affect reading.
     */
    private static final String[] COLUMNS = new String[]{AGENT_ID, CORP_ID, AGENT_ID, CHAT_ID, CHAT_TYPE, MSG_DATA_ID,
            MSG_DATA, MSG_DATA_TEMPLATE, MSG_DATA_TYPE, MSG_DATA_TAG, STATUS, CREATETIME, TIMESTAMP, UUID, UPDATETIME,
            AGENTNAME};

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected Object fromCursor(Cursor cursor) {
        return readPinEvent(cursor);
    }

    @Override
    protected ContentValues toValues(Object obj) {
        return toContentValues((PinEventListResponse.PinEvent) obj);
    }

    /**
     * The constructor is private so that instances come only from getInstance, and the account ID
     * is passed on to BaseDao.
     */
    private PinEventDBUtil(String userId) {
        super(userId);
    }

    /**
     * 获取PinEventDBUtil单例
     *
     * @return PinEventDBUtil单例
     */
    public static PinEventDBUtil getInstance() {
        PinEventDBUtil ret = null;
        // With a null or empty account ID nothing is looked up or created, ret stays null, and
        // null is what this method returns after reportCall.
        String imid = AccountUtil.getInstance().getImidString();
        if (imid != null && !imid.isEmpty()) {
            // The cache key carries the account ID, so each account gets its own instance; for
            // example, ID "123" maps to "123_PinEventDBUtil".
            String key = imid + "_PinEventDBUtil";
            ret = (PinEventDBUtil) utilsCache.get(key);
            if (ret == null) {
                synchronized (PinEventDBUtil.class) {
                    // The lookup runs again under the lock, so two threads that both missed the
                    // first check cannot each create and store an instance.
                    ret = (PinEventDBUtil) utilsCache.get(key);
                    if (ret == null) {
                        ret = new PinEventDBUtil(imid);
                        utilsCache.put(key, ret);
                    }
                }
            }
        }
        reportCall(ret, imid, "PinEventDBUtil");
        return ret;
    }

    /**
     * The three placeholders are bound in order as strings; for example, chatId 42 and chatType 2
     * bind to {"42", "2", "NORMAL"}, so only rows with the "NORMAL" template come back.
     */
    public List<PinEventListResponse.PinEvent> findByChatAndType(long chatId, int chatType) {
        return findListBy(CHAT_ID + " = ?" + " AND " + CHAT_TYPE + " = ?"
                        + " AND " + MSG_DATA_TEMPLATE + " = ?",
                new String[]{Long.toString(chatId), Integer.toString(chatType), "NORMAL"},
                null);
    }

    public boolean deleteEvent(PinEventListResponse.PinEvent pinEvent) {
        // A null event leaves ret true. ret turns false only when the delete throws, so deleting a
        // uuid that has no row still returns true.
        boolean ret = true;
        if (pinEvent != null) {
            SQLiteDatabase db = getHelper().getDatabase();
            db.beginTransaction();
            try {
                db.delete(TABLE,
                        UUID + " = ?",
                        new String[]{pinEvent.uuid});
                // This is reached only if delete did not throw, and endTransaction in finally
                // closes the transaction either way, committing it only when it was marked
                // successful.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                LogUtil.e("PinEventDBUtil", "", e);
                ret = false;
            } finally {
                db.endTransaction();
            }
        }
        return ret;
    }


    /**
     * Writes each field under its column name. A new field must be added here and in readPinEvent
     * under the same name.
     */
    protected ContentValues toContentValues(PinEventListResponse.PinEvent pinEvent) {
        ContentValues values = new ContentValues();
        values.put(AGENT_ID, pinEvent.agentId);
        values.put(CORP_ID, pinEvent.corpId);
        values.put(AGENT_ID, pinEvent.agentId);
        values.put(CHAT_ID, pinEvent.chatId);
        values.put(CHAT_TYPE, pinEvent.chatType);
        values.put(MSG_DATA_ID, pinEvent.msgDataId);
        values.put(MSG_DATA, pinEvent.msgData);
        values.put(MSG_DATA_TEMPLATE, pinEvent.msgDataTemplate);
        values.put(MSG_DATA_TYPE, pinEvent.msgDataType);
        values.put(MSG_DATA_TAG, pinEvent.msgDataTag);
        values.put(STATUS, pinEvent.status);
        values.put(CREATETIME, pinEvent.createTime);
        values.put(TIMESTAMP, pinEvent.timestamp);
        values.put(UUID, pinEvent.uuid);
        values.put(AGENTNAME, pinEvent.agentName);
        values.put(UPDATETIME, pinEvent.updatetime);
        return values;
    }

    /**
     * The cursor must already be on a row, because this method does not move or close it. Columns
     * are looked up by name, so their order in the query does not matter, but a column missing
     * from the cursor makes getColumnIndex return -1.
     */
    protected PinEventListResponse.PinEvent readPinEvent(Cursor cursor) {

        PinEventListResponse.PinEvent pinEvent = new PinEventListResponse.PinEvent();

        pinEvent.corpId = cursor.getLong(cursor.getColumnIndex(PinEventDBUtil.CORP_ID));
        pinEvent.agentId = cursor.getInt(cursor.getColumnIndex(PinEventDBUtil.AGENT_ID));
        pinEvent.chatId = cursor.getLong(cursor.getColumnIndex(PinEventDBUtil.CHAT_ID));
        pinEvent.chatType = cursor.getInt(cursor.getColumnIndex(PinEventDBUtil.CHAT_TYPE));

        pinEvent.msgDataId = cursor.getString(cursor.getColumnIndex(PinEventDBUtil.MSG_DATA_ID));
        pinEvent.msgData = cursor.getString(cursor.getColumnIndex(PinEventDBUtil.MSG_DATA));
        pinEvent.msgDataTemplate = cursor.getString(cursor.getColumnIndex(PinEventDBUtil.MSG_DATA_TEMPLATE));
        pinEvent.msgDataType = cursor.getInt(cursor.getColumnIndex(PinEventDBUtil.MSG_DATA_TYPE));
        pinEvent.msgDataTag = cursor.getString(cursor.getColumnIndex(PinEventDBUtil.MSG_DATA_TAG));

        pinEvent.status = cursor.getInt(cursor.getColumnIndex(PinEventDBUtil.STATUS));
        pinEvent.createTime = cursor.getLong(cursor.getColumnIndex(PinEventDBUtil.CREATETIME));
        pinEvent.timestamp = cursor.getLong(cursor.getColumnIndex(PinEventDBUtil.TIMESTAMP));
        pinEvent.uuid = cursor.getString(cursor.getColumnIndex(PinEventDBUtil.UUID));

        pinEvent.agentName = cursor.getString(cursor.getColumnIndex(PinEventDBUtil.AGENTNAME));
        pinEvent.updatetime = cursor.getLong(cursor.getColumnIndex(PinEventDBUtil.UPDATETIME));


        return pinEvent;
    }

}
