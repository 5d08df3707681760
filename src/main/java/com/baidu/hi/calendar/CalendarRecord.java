/*
 * Mutable record linking an owner, identified by type, account and key, to the id of the event
 * created for it in the device calendar. CalendarReminderManager looks records up by that triple,
 * sets localEventId after each insert, and saves or deletes them.
 */
package com.baidu.hi.calendar;

public class CalendarRecord {
    private long calendarId;
    private int type;
    private String account;
    private String key;
    private long localEventId;


    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getLocalEventId() {
        return localEventId;
    }

    public void setLocalEventId(long localEventId) {
        this.localEventId = localEventId;
    }
}
