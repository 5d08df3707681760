/*
 * Stores the link between a calendar owner (type, account, generated key) and the id of the
 * matching local calendar event in the calendar_map table. readCalendarMap and toContentValues
 * convert rows to and from CalendarRecord for BaseDao. findByOwnerAndGenId locates a row by that
 * triple, and saveCalendarMap and deleteCalendarMap use it to update, insert or remove. Instances
 * are cached per logged-in account through getInstance.
 */
package com.baidu.hi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.calendar.CalendarRecord;
import com.baidu.hi.common.AccountUtil;

/**
 * calendar_map 本地表映射
 */

public class CalendarMapDBUtil extends BaseDao {
    private static final String[] COLUMNS = {
            "_id",
            "owner_type",
            "owner_key",
            "gen_id",
            "calendar_id"
    };

    @Override
    public Object fromCursor(Cursor cursor) {
        return readCalendarMap(cursor);
    }

    @Override
    public ContentValues toValues(Object object) {
        return toContentValues((CalendarRecord) object);
    }

    private CalendarMapDBUtil(String imidStirng) {
        super(imidStirng);
    }

    /**
     * Uses the same per-account double-checked cache as the other DAOs, but the cache key and the
     * name passed to reportCall use the fixed text CalendarDBUtil, e.g. "123_CalendarDBUtil".
     * Returns null when no imid string is available.
     */
    public static CalendarMapDBUtil getInstance(){
        CalendarMapDBUtil calendarMapDBUtil = null;
        String imidStirng = AccountUtil.getInstance().getImidString();
        if(imidStirng != null && !imidStirng.isEmpty() ) {
            String className = "CalendarDBUtil";
            String key = imidStirng + '_' + className;
            calendarMapDBUtil = (CalendarMapDBUtil) utilsCache.get(key);
            if (calendarMapDBUtil == null) {
                synchronized (CalendarMapDBUtil.class) {
                    calendarMapDBUtil = (CalendarMapDBUtil) utilsCache.get(key);
                    if (calendarMapDBUtil == null) {
                        calendarMapDBUtil = new CalendarMapDBUtil(imidStirng);
                        utilsCache.put(key, calendarMapDBUtil);
                    }
                }
            }
        }
        reportCall(calendarMapDBUtil, imidStirng, "CalendarDBUtil");
        return calendarMapDBUtil;
    }


    /**
     * _id is left out so the database assigns it on insert; the record's calendarId only comes
     * back through readCalendarMap.
     */
    public ContentValues toContentValues(CalendarRecord record) {
        ContentValues content = new ContentValues();
        content.put("owner_type", record.getType());
        content.put("owner_key", record.getAccount());
        content.put("gen_id", record.getKey());
        content.put("calendar_id", record.getLocalEventId());
        return content;
    }

    public CalendarRecord readCalendarMap(Cursor cursor) {
        CalendarRecord record = new CalendarRecord();
        // The row's own _id goes into calendarId, while the calendar_id column feeds localEventId.
        record.setCalendarId(cursor.getLong(cursor.getColumnIndex("_id")));
        record.setLocalEventId(cursor.getLong(cursor.getColumnIndex("calendar_id")));
        record.setKey(cursor.getString(cursor.getColumnIndex("gen_id")));
        record.setAccount(cursor.getString(cursor.getColumnIndex("owner_key")));
        record.setType(cursor.getInt(cursor.getColumnIndex("owner_type")));
        return record;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }


    @Override
    protected String getTable() {
        return "calendar_map";
    }

    public CalendarRecord findByOwnerAndGenId(int type, String account, String key) {
        return (CalendarRecord) findOneWhere(" owner_type=? and owner_key=? and gen_id=? ",
                new String[] {String.valueOf(type), account, key});
    }

    /**
     * Works as an upsert keyed on (type, account, key). A matching row gets the new localEventId
     * written back by its _id, and that existing _id is returned; otherwise the insertValue result
     * is returned. A null record yields -1.
     */
    public long saveCalendarMap(CalendarRecord record) {
        if (record == null)
            return -1;

        CalendarRecord existRecord = findByOwnerAndGenId(record.getType(), record.getAccount(), record.getKey());
        if (existRecord != null) {
            existRecord.setLocalEventId(record.getLocalEventId());
            existRecord.setKey(record.getKey());
            existRecord.setAccount(record.getAccount());
            existRecord.setType(record.getType());
            updateById(existRecord, existRecord.getCalendarId());
            return existRecord.getCalendarId();
        }
        return insertValue(record);
    }

    public long deleteCalendarMap(CalendarRecord record) {
        long calendarId = -1;
        // Returns the deleted row's _id, or -1 when no row matches the triple.
        CalendarRecord existRecord = findByOwnerAndGenId(record.getType(), record.getAccount(), record.getKey());
        if (existRecord != null) {
            deleteById(existRecord.getCalendarId());
            calendarId = existRecord.getCalendarId();
        }
        return calendarId;
    }

}
