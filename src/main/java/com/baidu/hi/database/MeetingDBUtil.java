/*
 * DAO for the meeting_info table of the signed-in account, converting MeetingEntity field by field
 * in both directions. getInstance caches one DAO per account id under "<imid>_MeetingDBUtil".
 * BaseDao uses getTable, getColumns, fromCursor and toValues for its generic reads and writes.
 * insertIfAbsent uses BaseDao's get and insertValue to add a placeholder row, holding only the id
 * and owner imid, when no row has that id.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.MeetingEntity;
import com.baidu.hi.utils.LogUtil;

/**
 * DAO for the meeting_info table. Column names in toContentValues, readMeeting and COLUMNS must
 * stay identical, including the spelling "meetring_email", or values are written to one column and
 * read from another.
 */
public class MeetingDBUtil extends BaseDao {
    /**
     * _id is written from the entity, so the row id comes from the caller and is not left to the
     * table. insertIfAbsent depends on this to create the row under exactly the id it looked up.
     */
    protected ContentValues toContentValues(MeetingEntity entity) {
        ContentValues values = new ContentValues();
        values.put("_id", entity.getId());
        values.put("name", entity.getName());
        values.put("capacity", entity.getCapacity());
        values.put("video", entity.getVideo());
        values.put("meeting_tel", entity.getMeetingTel());
        values.put("meetring_email", entity.getMeetingEmail());
        values.put("model", entity.getModel());
        values.put("serial_number", entity.getSerialNumber());
        values.put("location", entity.getLocation());
        values.put("device_info", entity.getDeviceInfo());
        values.put("hibox_imid", entity.getImid());
        values.put("timestamp", entity.getTimestamp());
        return values;
    }

    protected MeetingEntity readMeeting(Cursor cursor) {

        MeetingEntity entity = new MeetingEntity();

        // Every column is looked up by name, so the cursor must contain all names in COLUMNS. Ids
        // and timestamps are read as long, while capacity and video are read as int.
        entity.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        entity.setName(cursor.getString(cursor.getColumnIndex("name")));
        entity.setCapacity(cursor.getInt(cursor.getColumnIndex("capacity")));
        entity.setVideo(cursor.getInt(cursor.getColumnIndex("video")));
        entity.setMeetingTel(cursor.getString(cursor.getColumnIndex("meeting_tel")));
        entity.setMeetingEmail(cursor.getString(cursor.getColumnIndex("meetring_email")));
        entity.setModel(cursor.getString(cursor.getColumnIndex("model")));
        entity.setSerialNumber(cursor.getString(cursor.getColumnIndex("serial_number")));
        entity.setLocation(cursor.getString(cursor.getColumnIndex("location")));
        entity.setDeviceInfo(cursor.getString(cursor.getColumnIndex("device_info")));
        entity.setImid(cursor.getLong(cursor.getColumnIndex("hibox_imid")));
        entity.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));

        return entity;
    }

    private static final String[] COLUMNS = new String[]{
            "_id",
            "name",
            "capacity",
            "video",
            "meeting_tel",
            "meetring_email",
            "model",
            "serial_number",
            "location",
            "device_info",
            "hibox_imid",
            "timestamp"

    };

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected String getTable() {
        return "meeting_info";
    }

    private MeetingDBUtil(String imid) {
        super(imid);
    }

    /**
     * 获取数据库帮助类对象
     *
     * @return MeetingDBUtil
     */
    public static MeetingDBUtil getInstance() {
        // Double-checked caching: the unlocked read serves the common case, and the locked re-read
        // stops two threads from creating separate DAOs for one account. For an id of "42" the key
        // is "42_MeetingDBUtil". With no signed-in id the method returns null after reporting the
        // call.
        MeetingDBUtil instance = null;
        final String imid = AccountUtil.getInstance().getImidString();
        String key = "";
        if (null != imid && !imid.isEmpty()) {
            key = imid + "_MeetingDBUtil";
            instance = (MeetingDBUtil) utilsCache.get(key);
            if (null == instance) {
                synchronized (MeetingDBUtil.class) {
                    instance = (MeetingDBUtil) utilsCache.get(key);
                    if (null == instance) {
                        instance = new MeetingDBUtil(imid);
                        utilsCache.put(key, instance);
                    }
                }
            }
        }

        reportCall(instance, imid, "MeetingDBUtil");
        return instance;
    }

    /**
     * 指定id的记录不存在时，插入数据
     *
     * @param id     记录id
     * @param imidtr 用户imid
     */
    public void insertIfAbsent(long id, String imidtr) {
        try {
            // The lookup runs first, so an existing row is never overwritten. Only when get
            // returns null is a new entity built, carrying just id and imid, with every other
            // field at MeetingEntity's defaults.
            MeetingEntity entity = (MeetingEntity) get(id);
            if (null == entity) {
                entity = new MeetingEntity();
                entity.setId(id);
                // Long.parseLong throws NumberFormatException for a null or non-numeric imidtr.
                // The catch below turns that into a log entry, and no row is inserted.
                entity.setImid(Long.parseLong(imidtr));
                insertValue(entity);
            }

        } catch (NumberFormatException e) {
            // The failure is only logged, so the caller gets no sign that nothing was inserted.
            LogUtil.e("MeetingDBUtil", "", e);
        }

    }

    @Override
    protected Object fromCursor(Cursor cursor) {
        return readMeeting(cursor);
    }

    @Override
    protected ContentValues toValues(Object obj) {
        return toContentValues((MeetingEntity) obj);
    }


}
