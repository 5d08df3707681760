/*
 * Stores ConferenceRecord rows in the voiprecord table of a per-account database and reads them
 * back as history. toContentValues flattens a record into sorted comma-joined member, phone and
 * room keys, and toRecord rebuilds it through the record's decode methods. Together, those three
 * key columns identify one conversation. getAllRecords lists the newest record of each
 * conversation, queryRecords and findRecordsSince read one conversation, and countPendingRecords
 * combines them to count recent missed calls.
 */
package com.baidu.hi.voice.record.logic;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.BaseDao;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.record.entity.MeetingEntity;
import com.baidu.hi.voice.record.list.RecordItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议记录存储
 */

public class VoipRecordDBUtil extends BaseDao {
    /**
     * toContentValues and toRecord use the same column names, so renaming a column means changing
     * all three places.
     */
    private static final String[] COLUMNS = {
            "_id",
            "conf_class",
            "conf_id",
            "conf_type",
            "creator",
            "imid_members",
            "begin",
            "end",
            "records",
            "phone_members",
            "room_ids",
            "meeting_members"
    };

    /**
     * BaseDao hooks that send generic reads and writes through toRecord and toContentValues.
     * toValues casts its argument, so it must be a ConferenceRecord.
     */
    @Override
    protected Object fromCursor(Cursor cursor) {
        return toRecord(cursor);
    }

    @Override
    protected ContentValues toValues(Object record) {
        return toContentValues((ConferenceRecord) record);
    }


    /**
     * The constructor is private, so instances come only from getInstance, one per account imid.
     */
    private VoipRecordDBUtil(String accountIMID) {
        super(accountIMID);
    }

    /**
     * Looks up utilsCache under the account imid plus "_VoipRecordDBUtil". On a miss it checks
     * again under the class lock, so two threads cannot both create an instance. Returns null when
     * the current account has no imid, and reportCall receives that null as well.
     */
    public static VoipRecordDBUtil getInstance(){
        VoipRecordDBUtil instance = null;
        String accountIMID = AccountUtil.getInstance().getImidString();
        if (accountIMID != null && !accountIMID.isEmpty()) {
            String accountImidWithClassName = accountIMID + "_" +  "VoipRecordDBUtil";
            instance = (VoipRecordDBUtil) utilsCache.get(accountImidWithClassName);
            if(instance == null){
                synchronized (VoipRecordDBUtil.class){
                    instance = (VoipRecordDBUtil)utilsCache.get(accountImidWithClassName);
                    if (instance == null){
                        instance = new VoipRecordDBUtil(accountIMID);
                        utilsCache.put(accountImidWithClassName, instance);
                    }
                }
            }
        }
        reportCall(instance,accountIMID,"VoipRecordDBUtil");
        return instance;
    }
    
    protected ContentValues toContentValues(ConferenceRecord record){
        ContentValues values = new ContentValues();
        values.put("conf_class", record.getConfClass());
        values.put("conf_id", record.getConfId());
        values.put("conf_type", record.getConfType());
        values.put("creator", record.getConfCreator());
        values.put("imid_members", record.getImidMemberString());
        values.put("begin", record.getBeginTime());
        values.put("end", record.getEndTime());
        values.put("records", record.getRecords());
        values.put("phone_members", record.getPhoneMemberString());
        values.put("room_ids", record.getRoomIdString());
        // A missing device list is stored as an empty string.
        values.put("meeting_members", (record.getMeetingMembers() == null) ? "" : JSON.toJSONString(record.getMeetingMembers()));
        return values;
    }
    
    /**
     * Reads columns by name, so their order in the cursor does not matter. The three key strings
     * are split back into lists, and meeting_members is parsed as a JSON array of MeetingEntity.
     */
    protected ConferenceRecord toRecord(Cursor cursor){
        int confClass = cursor.getInt(cursor.getColumnIndex("conf_class"));
        String confId = cursor.getString(cursor.getColumnIndex("conf_id"));
        int confType = cursor.getInt(cursor.getColumnIndex("conf_type"));
        String confCreator = cursor.getString(cursor.getColumnIndex("creator"));
        String imidMembers = cursor.getString(cursor.getColumnIndex("imid_members"));
        long beginTime = cursor.getLong(cursor.getColumnIndex("begin"));
        long endTime = cursor.getLong(cursor.getColumnIndex("end"));
        String records = cursor.getString(cursor.getColumnIndex("records"));
        String phoneMember = cursor.getString(cursor.getColumnIndex("phone_members"));
        String roomId = cursor.getString(cursor.getColumnIndex("room_ids"));
        String meetingMembers = cursor.getString(cursor.getColumnIndex("meeting_members"));

        ConferenceRecord record = new ConferenceRecord();
        record.setConfClass(confClass);
        record.setConfId(confId);
        record.setConfType(confType);
        record.setConfCreator(confCreator);
        record.decodeImidMember(imidMembers);
        record.setBeginTime(beginTime);
        record.setEndTime(endTime);
        record.setRecords(records);
        record.decodePhoneMember(phoneMember);
        record.decodeRoomId(roomId);
        record.setMeetingMembers(JSON.parseArray(meetingMembers, MeetingEntity.class));
        return record;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }
    
    @Override
    protected String getTable() {
        return "voiprecord";
    }

    /**
     * Groups rows by the three key columns and returns the 30 groups with the latest begin. In
     * SQLite, a bare * next to max(begin) takes the other columns from the row holding that
     * maximum, so each entry is the newest record of its conversation.
     */
    public List<ConferenceRecord> getAllRecords() {
        Cursor rs = null;
        long start = System.currentTimeMillis();
        List<ConferenceRecord> recordList = new ArrayList<>();
        try {
            String sql = "select "
                    + "*, max(begin) "
                    + "from voiprecord group by imid_members,phone_members, room_ids order by begin desc limit 30";
              // Queries through getInstance, so the current account's instance runs the query.
              rs = getInstance().rawQuery(sql, (String[]) null);
            if (rs != null && rs.getCount() > 0) {
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    recordList.add(toRecord(rs));
                    rs.moveToNext();
                }
            }
        } finally {
            if (rs != null) {
                closeCursor(rs);
            }
        }
        long delay = System.currentTimeMillis() - start;
        LogUtil.d("VoipRecordDBUtil", "DB pass:" + delay + ": getConferenceRecord");

        return recordList;
    }


    /**
     * The arguments must be the exact strings produced by the record's get*String methods, because
     * the match is by equality. Returns at most 30 rows, newest first.
     */
    public List<ConferenceRecord> queryRecords(String imidMembers, String phoneMembers, String roomId) {
        Cursor rs = null;
        long start = System.currentTimeMillis();
        List<ConferenceRecord> recordList = new ArrayList<>();
        try {
            // 使用参数绑定，避免成员字段中的特殊字符破坏查询语句
            String sql = "select "
                    + "* "
                    + "from voiprecord where imid_members = ?"
                    + " and phone_members = ?"
                    + " and room_ids = ?"
                    + " order by begin desc limit 30";

            rs = getInstance().rawQuery(sql, new String[]{imidMembers, phoneMembers, roomId});
            if (rs != null && rs.getCount() > 0) {
                rs.moveToFirst();
                while (!rs.isAfterLast()) {
                    recordList.add(toRecord(rs));
                    rs.moveToNext();
                }
            }
        } finally {
            if (rs != null) {
                closeCursor(rs);
            }
        }
        long delay = System.currentTimeMillis() - start;
        LogUtil.d("VoipRecordDBUtil", "DB pass:" + delay + ": getConferenceRecord");

        return recordList;
    }

    
    /**
     * Fetches at most one _id, so it checks for existence without loading any records.
     */
    public boolean hasRecord() {
        Cursor rs = null;
        boolean hasRecord = false;
        long start = System.currentTimeMillis();
        
        try {
            String sql = "select _id from voiprecord limit 1 ";
            rs = getInstance().rawQuery(sql, (String[]) null);
            if (rs != null && rs.getCount() > 0) {
                hasRecord = true;
            }
        } finally {
            if (rs != null) {
                closeCursor(rs);
            }
        }
        long delay = System.currentTimeMillis() - start;
        LogUtil.d("VoipRecordDBUtil", "DB pass:" + delay + ": hasRecord");

        return hasRecord;
    }


    /**
     * Deletes every row of one conversation, matched on the same three keys as queryRecords.
     */
    public boolean deleteRecord(String membersString, String phones, String roomIds) {
        String[] whereArgs = new String[]{membersString,phones, roomIds};
        boolean deleted = getInstance().deleteWhere("imid_members=? and phone_members=? and room_ids=?", whereArgs);
        LogUtil.d("VoipRecordDBUtil", "delete record:" + deleted + ", membersString:" +
                membersString + ", phones:" + phones + ", roomIds:" + roomIds);
        return deleted;
    }

    /**
     * 过滤自己发出的记录，统计其他会话中 overDueTime 之后的未接记录数
     */
    public int countPendingRecords(long overDueTime) {
        String accountID = String.valueOf(AccountUtil.getInstance().getImid());
        List<ConferenceRecord> records = getAllRecords();
        List<RecordItem> items = new ArrayList<>();
        if(records != null && records.size() > 0) {
            RecordItem item;
            for(ConferenceRecord rc : records) {
                if(!accountID.equals(rc.getConfCreator())) {
                    item = new RecordItem(rc);
                    if(item.wasMissed()) {
                        items.add(item);
                    }
                }
            }
        }

        // For each conversation whose newest record was missed, adds that conversation's unbroken
        // run of recent missed records. Example: the newest three records missed, missed,
        // answered, all ending after overDueTime, add 2.
        int pendingCount = 0;
        if (items.size() > 0) {
            for (RecordItem item : items) {

                /*SUPPRESS CHECKSTYLE*/
                List<RecordItem> missed = findRecordsSince(item.getRecord().getImidMemberString(),
                        item.getRecord().getPhoneMemberString(), item.getRecord().getRoomIdString(), overDueTime);
                pendingCount += missed.size();
            }
        }

        return pendingCount;
    }
    
    /**
     * @param overDueTime earliest end time of the records to collect
     */
    public List<RecordItem> findRecordsSince(String membersString, String phones, String roomId, long overDueTime) {
        // Walks the conversation newest first and stops at the first record that ended before
        // overDueTime or was not missed. Only the unbroken recent run of missed calls is returned,
        // out of at most 30 records.
        List<ConferenceRecord> rs = queryRecords(membersString, phones, roomId);
        List<RecordItem> items = new ArrayList<>();
        for (ConferenceRecord record : rs) {
            if (record.getEndTime() >= overDueTime) {
                /*SUPPRESS CHECKSTYLE*/
                RecordItem item = new RecordItem(record);
                if (item.wasMissed()) {
                    items.add(item);
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        return items;
    }

}
