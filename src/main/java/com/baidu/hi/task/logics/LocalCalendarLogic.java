/*
 * Writes single events, each with an optional alert reminder, into the device calendar through the
 * CalendarContract content provider, and deletes them again by event id. insertEvent validates a
 * CalendarEvent, then getCalendarId picks a target calendar by trying, in order, a local-account
 * calendar named calendarName, a newly created one, and finally the first calendar the provider
 * lists. Each lookup reports failure as -1, and in that case insertEvent returns without
 * inserting. Apart from its lazily created instance, the logic object keeps no state between
 * calls.
 */
package com.baidu.hi.task.logics;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class LocalCalendarLogic {
    private static volatile LocalCalendarLogic instance;
    /**
     * Account name used both to find and to create the app's own local calendar; it is fixed when
     * the class loads.
     */
    private static final String calendarName = "com.baidu.hi.duenergy".contains("duenergy") ? "DuEnergy Calendar"
        : "Baidu Hi Calendar";
    /**
     * Column order here must match the CALENDARINDEX values used to read the cursor.
     */
    private static final String[] calendarProjection = {CalendarContract.Calendars._ID,
                                                        CalendarContract.Calendars.ACCOUNT_NAME,
                                                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
    private static final String[] eventProjection = {CalendarContract.Events._ID,
                                                     CalendarContract.Events.TITLE,
                                                     CalendarContract.Events.DESCRIPTION,
                                                     CalendarContract.Events.CALENDAR_ID,
                                                     CalendarContract.Events.EVENT_LOCATION,
                                                     CalendarContract.Events.DTSTART,
                                                     CalendarContract.Events.DTEND,
                                                     CalendarContract.Events.HAS_ALARM,
                                                     CalendarContract.Events.EVENT_TIMEZONE};

    /**
     * Holds one event to insert; location, hasReminder and reminderMinutes are set after
     * construction.
     */
    public static class CalendarEvent {
        final String title; // 日历事件标题

        final String description; // 日历事件描述
        String location; // 日历事件地点
        final long startTime; // 日历事件开始时间 UTC毫秒
        final long endTime;// 日历事件结束时间 UTC毫秒
        public boolean hasReminder = false;
        public int reminderMinutes;

        public CalendarEvent(String title, String description, long startTime,long endTime) {
            this.title = title;
            this.description = description;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        /**
         * An event qualifies only with a non-empty title and description, nonzero start and end
         * with start strictly before end, and a positive lead time whenever hasReminder is set;
         * start 1000 with end 1000 fails, as does hasReminder with 0 minutes.
         */
        boolean isValid() {
            return !StringUtil.isNull(title)
                    && !StringUtil.isNull(description)
                    && 0 != startTime
                    && 0 != endTime
                    && startTime < endTime
                    && (!hasReminder || reminderMinutes > 0);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Title:").append(title).append("\n");
            sb.append("Descr:").append(description).append("\n");
            // Times are rendered in the device's default time zone by Date.toString.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);
            sb.append("Start:").append(calendar.getTime().toString()).append("\n");
            calendar.setTimeInMillis(endTime);
            sb.append("End  :").append(calendar.getTime().toString()).append("\n");
            sb.append("HasAlarm:").append(hasReminder).append("\n");
            sb.append("Minutes:").append(reminderMinutes).append("\n");
            return sb.toString();
        }
    }

    private LocalCalendarLogic() {
    }

    public static LocalCalendarLogic getInstance() {
        if (null == instance) {
            instance = new LocalCalendarLogic();
        }
        return instance;
    }

    /**
     * Returns -1 or lower only when all three sources fail. A created calendar is owned by the
     * current user's account from AccountUtil.
     */
    private long getCalendarId(Context context) {
        // 先检索日历ID
        long calendarId = LocalCalendarLogic.getInstance().queryCalendarId(context);
        if (calendarId <= -1) {
            // 没检索到创建即时该日历
            calendarId = LocalCalendarLogic.getInstance().createLocalCalendar(context, AccountUtil.getInstance().getNowUser().account);
            if (calendarId <= -1) {
                // 创建失败则尝试查询用户第一个日历
                calendarId = LocalCalendarLogic.getInstance().queryFirstCalendarId(context);
            }
        }
        return calendarId;
    }

    private enum CALENDARINDEX {
        ID(0),
        ACCOUNTNAME(1),
        DISPLAYNAME(2);

        final int value;
        CALENDARINDEX(int val){
            this.value = val;
        }
    }

    /**
     * Matches both the account name and the local account type; if several rows match, the first
     * row's id is used. Any exception from the provider is logged and yields -1.
     */
    private long queryCalendarId(Context context) {
        long curCalendarId = -1;
        if (context == null) {
            return curCalendarId;
        }
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String selection = "( " + CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE
            + " = ?)";
        String[] selectionArgs = new String[] {calendarName, CalendarContract.ACCOUNT_TYPE_LOCAL};
        try {
            Cursor cursor = contentResolver.query(uri, calendarProjection, selection, selectionArgs, null);
            if (cursor != null) {
                // CALENDARINDEX.ID is column 0 of calendarProjection, the calendar _ID.
                curCalendarId = cursor.moveToFirst() ? cursor.getLong(CALENDARINDEX.ID.value) : -1;
                cursor.close();
            }
        }
        catch (Exception e) {
            LogUtil.e("CalendarLogic", "Get AcmeChat Local Calendar Id fail. " + e.getMessage());
        }
        return curCalendarId;
    }

    /**
     * Returns -1 without touching the provider when account is blank, because that value becomes
     * OWNER_ACCOUNT.
     */
    private long createLocalCalendar(Context context,String account) {
        long calendarId = -1;
        if (context == null) {
            return calendarId;
        }
        try {
            if (!StringUtil.isNotBlank(account)) {
                return calendarId;
            }
            Account curAccount = new Account(calendarName, CalendarContract.ACCOUNT_TYPE_LOCAL);
            // The local account is marked not syncable, with automatic sync off, so the calendar
            // stays on the device.
            ContentResolver.setIsSyncable(curAccount, CalendarContract.AUTHORITY, 0);
            ContentResolver.setSyncAutomatically(curAccount, CalendarContract.AUTHORITY, false);

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Calendars.NAME, curAccount.name);
            values.put(CalendarContract.Calendars.ACCOUNT_NAME, curAccount.name);
            values.put(CalendarContract.Calendars.ACCOUNT_TYPE, curAccount.type);
            values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "AcmeChat Calendar");
            values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
            values.put(CalendarContract.Calendars.VISIBLE, 1);
            values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff63a2ef);
            values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
            values.put(CalendarContract.Calendars.CAL_SYNC1, curAccount.name);
            values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            // The provider accepts new calendars only through the sync-adapter form of the URI,
            // with account name and type as query parameters matching the values put above.
            uri = appendAccountParams(uri, curAccount.name, curAccount.type);
            Uri calendarUri = context.getContentResolver().insert(uri, values);

            if (calendarUri != null) {
                // The returned URI ends in the new row's numeric id.
                calendarId = Long.parseLong(calendarUri.getLastPathSegment());
            }
        }
        catch (Exception e) {
            LogUtil.e("CalendarLogic", "Create AcmeChat Local Calendar fail. " + e.getMessage());
        }
        return calendarId;
    }

    private Uri appendAccountParams(Uri uri, String accountName, String accountType){
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    /**
     * Reads the first row with all columns and parses its _ID text. This lookup has no catch, so a
     * provider exception reaches the handler in insertEvent.
     */
    private long queryFirstCalendarId(Context context) {
        long calId = -1;
        if(context == null) {
            return calId;
        }
        Cursor calCursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
        if (calCursor != null) {
            calId = calCursor.moveToFirst() ? Long.parseLong(calCursor.getString(calCursor.getColumnIndex(CalendarContract.Calendars._ID))) : -1;
            calCursor.close();
        }

        return calId;
    }

    /**
     * Returns the new event id, or -1 for null or invalid input, a failed event insert or no
     * usable calendar. A caught exception also yields -1 unless the event row was already
     * inserted, in which case that id is returned.
     */
    public long insertEvent(Context context,CalendarEvent task) {
        long eventId = -1;
        if (context == null || task == null) {
            return eventId;
        }

        try {
            if (!task.isValid()) {
                return eventId;
            }

            long calendarId = getCalendarId(context);
            LogUtil.I("CalendarLogic", "CalendarId:" + calendarId);

            if (calendarId > -1) {
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.TITLE, task.title);
                values.put(CalendarContract.Events.DESCRIPTION, task.description);
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                if (StringUtil.isNotBlank(task.location)) {
                    values.put(CalendarContract.Events.EVENT_LOCATION, task.location);
                }
                values.put(CalendarContract.Events.DTSTART, task.startTime);
                values.put(CalendarContract.Events.DTEND, task.endTime);
                // HAS_ALARM is set only together with the reminder row written below.
                if (task.hasReminder) {
                    values.put(CalendarContract.Events.HAS_ALARM, 1);
                }
                // Stored with the device time zone id; start and end are already absolute epoch
                // millis.
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

                Uri eventUri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
                if (eventUri == null) {
                    return eventId;
                }

                eventId = Long.parseLong(eventUri.getLastPathSegment());
                // The reminder is tied to the event id just created; a null reminder URI is
                // ignored and does not change the returned event id.
                if (task.hasReminder) {
                    ContentValues reminderValues = new ContentValues();
                    reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
                    reminderValues.put(CalendarContract.Reminders.MINUTES, task.reminderMinutes);
                    reminderValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                    Uri reminderUri = context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);

                    if (reminderUri != null) {
                        long reminderId = Long.parseLong(reminderUri.getLastPathSegment());
                        LogUtil.I("CalendarLogic", "ReminderId:" + reminderId);
                    }
                }

                LogUtil.I("CalendarLogic", "EventId:" + eventId);
            }
            else {
                LogUtil.e("CalendarLogic", "Can not get a valid calendar id! ");
                // calendarId is -1 or lower here, so this reports failure the same way as the
                // other early returns.
                return calendarId;
            }
        }
        catch (Exception e) {
            LogUtil.e("CalendarLogic", "Create calendar event exception! " + e.getMessage());
        }

        return eventId;
    }

    /**
     * Deletes the event row, then any reminder rows with the same event id, reusing selectionArgs
     * because both selections take only that id. The result reflects only the event delete and is
     * true when at least one row went; a null context or negative id returns false without a
     * query. Resolver exceptions are not caught here.
     */
    public boolean deleteEvent(Context context,long eventId) {
        boolean ret = false;
        if (context != null && eventId > -1) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = CalendarContract.Events.CONTENT_URI;
            String selection = "( " + CalendarContract.Events._ID + " = ?)";
            String[] selectionArgs = new String[] {Long.toString(eventId)};
            int deleteResult = contentResolver.delete(uri, selection, selectionArgs);
            LogUtil.I("CalendarLogic", "EventResult:" + deleteResult);

            uri = CalendarContract.Reminders.CONTENT_URI;
            selection = "( " + CalendarContract.Reminders.EVENT_ID + " = ?)";
            int reminderResult = contentResolver.delete(uri, selection, selectionArgs);
            LogUtil.I("CalendarLogic", "ReminderResult:" + reminderResult);

            ret = deleteResult > 0;
        }

        return ret;
    }
}
