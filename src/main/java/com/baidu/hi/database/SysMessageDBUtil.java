/*
 * Persists system messages in the system_message table for the current account, mapping each of
 * the 25 columns to a SysMessage field in both directions. fromCursor, toValues and the typed get
 * send BaseDao's generic operations through parseMessage and the typed toValues. The two update
 * methods change only the status column of matching rows, and findLastMessage reads the newest row
 * of one ver_type.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.utils.LogUtil;

public class SysMessageDBUtil extends BaseDao {
    /**
     * parseMessage looks every column up by name, so each column it reads must appear in this
     * projection, which findLastMessage also uses.
     */
    private static final String[] columns = new String[]{
            "_id", "ver_type", "req_type", "from_account", "to_account", "finisher",
            "seq_id", "auto_validate", "is_bifriends", "status", "create_time", "finish_time",
            "basemsgid", "message", "from_uid", "from_name", "to_uid", "to_name",
            "finisher_uid", "finisher_name", "pic_type", "picture", "msg_time",
            "display_type", "display_msg"
    };

    @Override
    protected Object fromCursor(Cursor cursor) {
        return parseMessage(cursor);
    }

    /** The row with this id, as the SysMessage that fromCursor reads. */
    @Override
    public SysMessage get(long id) {
        return (SysMessage) super.get(id);
    }

    /**
     * Casts to SysMessage, so any other object throws ClassCastException.
     */
    @Override
    protected ContentValues toValues(Object object) {
        return toValues((SysMessage) object);
    }

    private SysMessageDBUtil(String imid) {
        super(imid);
    }

    /**
     * Per-account instance keyed by account id plus class name, created once under the class lock;
     * null without an account id.
     */
    public static SysMessageDBUtil getInstance() {
        SysMessageDBUtil dao = null;
        final String imid = AccountUtil.getInstance().getImidString();
        if (imid != null && !imid.isEmpty()) {
            final String key = imid + "_SysMessageDBUtil";
            dao = (SysMessageDBUtil) utilsCache.get(key);
            if (dao == null) {
                synchronized (SysMessageDBUtil.class) {
                    dao = (SysMessageDBUtil) utilsCache.get(key);
                    if (dao == null) {
                        dao = new SysMessageDBUtil(imid);
                        utilsCache.put(key, dao);
                    }
                }
            }
        }
        reportCall(dao, imid, "SysMessageDBUtil");
        return dao;
    }

    /**
     * The row's _id is taken from the message itself, so a stored message keeps the id it had in
     * memory.
     */
    protected ContentValues toValues(SysMessage message) {
        ContentValues values = new ContentValues();
        values.put("_id", message.getId());
        values.put("ver_type", message.getVerType());
        values.put("req_type", message.getReqType());
        values.put("from_account", message.getFromAccount());
        values.put("to_account", message.getToAccount());
        values.put("finisher", message.getFinisher());
        values.put("seq_id", message.getSeqId());

        values.put("auto_validate", message.getAutoValidate());
        values.put("is_bifriends", message.getIsBiFriends());
        values.put("status", message.getStatus());
        values.put("create_time", message.getCreateTime());

        values.put("finish_time", message.getFinishTime());
        values.put("basemsgid", message.getBaseMsgId());
        values.put("message", message.getMessage());
        values.put("from_uid", message.getFromUid());

        values.put("from_name", message.getFromName());
        values.put("to_uid", message.getToUid());
        values.put("to_name", message.getToName());
        values.put("finisher_uid", message.getFinisherUid());

        values.put("finisher_name", message.getFinisherName());
        values.put("pic_type", message.getPicType());
        values.put("picture", message.getPicture());
        values.put("msg_time", message.getMsgTime());

        values.put("display_type", message.getDisplayType());
        values.put("display_msg", message.getDisplayMsg());

        return values;
    }

    /**
     * Columns are found by name, so their order in the cursor does not matter; msg_time is read
     * back as a string while create_time and finish_time are read as longs.
     */
    protected SysMessage parseMessage(Cursor cursor) {
        SysMessage message = new SysMessage();
        message.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        message.setVerType(cursor.getInt(cursor.getColumnIndex("ver_type")));
        message.setReqType(cursor.getInt(cursor.getColumnIndex("req_type")));
        message.setFromAccount(cursor.getString(cursor.getColumnIndex("from_account")));
        message.setToAccount(cursor.getString(cursor.getColumnIndex("to_account")));
        message.setFinisher(cursor.getString(cursor.getColumnIndex("finisher")));
        message.setSeqId(cursor.getInt(cursor.getColumnIndex("seq_id")));

        message.setAutoValidate(cursor.getInt(cursor.getColumnIndex("auto_validate")));
        message.setIsBiFriends(cursor.getInt(cursor.getColumnIndex("is_bifriends")));
        message.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        message.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
        message.setFinishTime(cursor.getLong(cursor.getColumnIndex("finish_time")));

        message.setBaseMsgId(cursor.getLong(cursor.getColumnIndex("basemsgid")));
        message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
        message.setFromUid(cursor.getLong(cursor.getColumnIndex("from_uid")));
        message.setFromName(cursor.getString(cursor.getColumnIndex("from_name")));
        message.setToUid(cursor.getLong(cursor.getColumnIndex("to_uid")));

        message.setToName(cursor.getString(cursor.getColumnIndex("to_name")));
        message.setFinisherUid(cursor.getLong(cursor.getColumnIndex("finisher_uid")));
        message.setFinisherName(cursor.getString(cursor.getColumnIndex("finisher_name")));
        message.setPicType(cursor.getInt(cursor.getColumnIndex("pic_type")));

        message.setPicture(cursor.getString(cursor.getColumnIndex("picture")));
        message.setMsgTime(cursor.getString(cursor.getColumnIndex("msg_time")));

        message.setDisplayType(cursor.getInt(cursor.getColumnIndex("display_type")));
        message.setDisplayMsg(cursor.getString(cursor.getColumnIndex("display_msg")));

        return message;
    }

    @Override
    protected String[] getColumns() {
        return columns;
    }

    @Override
    protected String getTable() {
        return "system_message";
    }

    /**
     * Sets status on every row whose to_account, seq_id and req_type equal the three arguments,
     * all bound as strings; e.g. (42, 7, 1, 2) sets status 2 where to_account is '42', seq_id '7'
     * and req_type '1'. The first argument is compared with to_account.
     */
    public void updateStatus(long from, int seqId, int reqType, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        updateWhere(values, "to_account=? and seq_id=? and req_type=?", new String[]{
            String.valueOf(from), String.valueOf(seqId), String.valueOf(reqType)
        });
    }

    /**
     * Like updateStatus, but matches the single row with this _id.
     */
    public void updateStatusById(long id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        updateWhere(values, "_id=?", new String[]{
            String.valueOf(id)
        });
    }

    // 获得指定类型的最后一条系统消息
    public SysMessage findLastMessage(int msgType) {
        // Sorted by msg_time descending with limit "0,1" (offset 0, one row), so only the newest
        // message of that ver_type is read; a failed query is logged and leaves the cursor null,
        // which yields a null result.
        Cursor cursor = null;
        SysMessage sysMessage = null;
        try {
            cursor = getHelper().getDatabase().query(
                    getTable(),
                    getColumns(),
                    "ver_type=?",
                    new String[]{
                            String.valueOf(msgType)
                    },
                    null, null, "msg_time desc", "0,1"
            );
        } catch (Exception e) {
            LogUtil.e("SysMessageDBUtil", "findLastSysMsg-query");
        }

        // A new cursor sits before its first row, so moveToNext is needed before parsing; the
        // cursor is closed on both branches.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            sysMessage = parseMessage(cursor);
            closeCursor(cursor);
        } else {
            closeCursor(cursor);
        }
        return sysMessage;
    }
}
