/*
 * Holds one calendar entry as a plain mutable bean: an id and message id, the sender's display
 * name, a subject, and received, start, end and last-update times as long values. Each accessor
 * only reads or writes one field, so the object does no checking and holds null strings and zero
 * times until setters fill it.
 */
package com.baidu.hi.email.models;

/**
 * 日程信息
 */
public class CalendarEventInfo {

    private String mId;
    private String messageId;
    private long dateReceived;
    private String mSubject;
    private String fromName;
    /**
     * Start and end are stored independently; nothing here keeps the end after the start, so any
     * ordering must be enforced by whoever fills the object.
     */
    private long mStartTime;
    private long endTime;
    private long mLastUpdateTime;

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public long getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(long dateReceived) {
        this.dateReceived = dateReceived;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.mLastUpdateTime = lastUpdateTime;
    }
}
