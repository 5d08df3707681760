/*
 * Adds and removes device calendar events for an owner given by type, account and key, keeping one
 * mapped event per owner. The public methods first request calendar permission and continue on the
 * main thread only if it is granted. addWithConfirm can ask the user first. insertEvent then fills
 * defaults, replaces any event already mapped to the owner and saves the new mapping. deleteEvent
 * removes both the event and its mapping.
 */
package com.baidu.hi.calendar;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.database.CalendarMapDBUtil;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.task.logics.LocalCalendarLogic;
import com.baidu.hi.utils.permission.PermissionCallback;
import com.baidu.hi.utils.permission.PermissionRequester;

import java.util.List;

public class CalendarReminderManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private volatile static CalendarReminderManager instance;

    private CalendarReminderManager() {
    }

    /**
     * Lazily creates the singleton; the second null check inside the lock stops two racing threads
     * from each creating one.
     */
    public static CalendarReminderManager getInstance() {
        if (instance == null) {
            synchronized (CalendarReminderManager.class) {
                if (instance == null) {
                    instance = new CalendarReminderManager();
                }
            }
        }
        return instance;
    }

    public void addToCalendar(final Context context, final int type, final String account, final String key,
                              final String title, final String desc, final String location,
                              final long startTime, final long endTime, final boolean hasReminder,
                              final int reminderMinutes, final boolean needConfirm
    ) {
        // The permission request needs an Activity, so a non-Activity context such as an
        // application context falls back to the current top activity.
        PermissionRequester.RequestBuilder.with(context instanceof Activity
                ? (Activity) context : BaseBridgeActivity.getTopActivity())
                .calendar().withCallback(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> permissions, Object[] extra) {
                CalendarReminderManager.getInstance().addWithConfirm(context, type, account, key,
                        title, desc, location, startTime, endTime, hasReminder, reminderMinutes, needConfirm);
            }

            // Denial is ignored: no event is added and the caller is not told.
            @Override
            public void onPermissionDenied(int requestCode, List<String> permissions,
                                           Object[] extra, boolean[] shouldShowRationale) {

            }
        }).setCallbackOnMain(true).check();
    }

    void addWithConfirm(Context context, int type, String account, String key,
                                String title, String desc, String location,
                                long startTime, long endTime, boolean hasReminder,
                                int reminderMinutes, boolean needConfirm) {
        // With needConfirm the event is inserted only when the right-hand button is pressed; a
        // null title shows as an empty string after the prefix.
        if (needConfirm) {
            DialogLogic.getInstance().showFourFieldDialog(context, "创建提醒：" + (title == null ? "" : title), desc, "取消", "确定", new DialogLogic.DialogCallback() {
                @Override
                public boolean leftLogic() {
                    return true;
                }

                @Override
                public boolean rightLogic() {
                    long id = insertEvent(context, type, account, key, title, desc, location,
                            startTime, endTime, hasReminder, reminderMinutes);
                    // A negative id is treated as failure, and only a toast reports it.
                    if (id < 0) {
                        Toast.makeText(context, "添加到手机日历失败", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
        } else {
            long id = insertEvent(context, type, account, key, title, desc, location,
                    startTime, endTime, hasReminder, reminderMinutes);
            if (id < 0) {
                Toast.makeText(context, "添加到手机日历失败", Toast.LENGTH_LONG).show();
            }
        }
    }


    long insertEvent(Context context, int type, String account, String key,
                     String title, String desc, String location,
                     long startTime, long endTime, boolean hasReminder, int reminderMinutes) {
        // A null or empty title or description is replaced by a resource string.
        title = TextUtils.isEmpty(title) ? context.getString(R.string.calendar_title) : title;
        desc = TextUtils.isEmpty(desc) ? context.getString(R.string.calendar_description) : desc;
        if (startTime <= 0) {
            startTime = System.currentTimeMillis();
        }
        // When endTime is zero, negative or before startTime, the event begins one minute from
        // now; otherwise it begins at startTime. Example: startTime 0 and endTime 0 give startTime
        // = now and beginTime = now + 60000 ms, with endTime passed on unchanged.
        long beginTime = endTime <= 0 || endTime < startTime ? System.currentTimeMillis() + 60 * 1000 : startTime;
        LocalCalendarLogic.CalendarEvent localEvent = new LocalCalendarLogic.CalendarEvent(title, desc, beginTime, endTime);
        if (hasReminder) {
            // A requested reminder with zero or negative minutes defaults to 5 minutes; without
            // hasReminder the event keeps CalendarEvent's own reminder fields.
            reminderMinutes = reminderMinutes <= 0 ? 5 : reminderMinutes;
            localEvent.hasReminder = true;
            localEvent.reminderMinutes = reminderMinutes;
        }
        CalendarRecord calendarRecord = CalendarMapDBUtil.getInstance().findByOwnerAndGenId(type, account, key);
        // One event per type, account and key: an existing mapping is reused and its old calendar
        // event is deleted first, so adding again replaces the event rather than duplicating it.
        if (calendarRecord == null) {
            calendarRecord = new CalendarRecord();
            calendarRecord.setKey(key);
            calendarRecord.setAccount(account);
            calendarRecord.setType(type);
        } else {
            LocalCalendarLogic.getInstance().deleteEvent(context, calendarRecord.getLocalEventId());
        }

        // The new id is stored in the record, saved as the mapping and returned; callers treat a
        // negative value as failure.
        long eventId = LocalCalendarLogic.getInstance().insertEvent(context, localEvent);
        calendarRecord.setLocalEventId(eventId);
        CalendarMapDBUtil.getInstance().saveCalendarMap(calendarRecord);
        return eventId;
    }

    public void removeFromCalendar(final Activity activity, final int type, final String account, final String genId) {

        // Unlike addToCalendar, this needs a real Activity for the permission request; denial
        // again does nothing.
        PermissionRequester.RequestBuilder.with(activity)
                .calendar().withCallback(new PermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode, List<String> permissions, Object[] extra) {
                CalendarReminderManager.getInstance().deleteEvent(activity, type, account, genId);
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> permissions,
                                           Object[] extra, boolean[] shouldShowRationale) {

            }
        }).setCallbackOnMain(true).check();
    }

    /**
     * Returns -1 when no mapping exists for the triple; otherwise deletes the calendar event and
     * the mapping and returns the deleted event's id.
     */
    long deleteEvent(Context context, int type, String account, String key) {
        CalendarRecord calendarRecord = CalendarMapDBUtil.getInstance().findByOwnerAndGenId(type, account, key);
        if (calendarRecord == null) {
            return -1;
        }
        LocalCalendarLogic.getInstance().deleteEvent(context, calendarRecord.getLocalEventId());
        CalendarMapDBUtil.getInstance().deleteCalendarMap(calendarRecord);
        return calendarRecord.getLocalEventId();
    }
}
