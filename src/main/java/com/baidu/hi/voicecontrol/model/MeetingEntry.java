/*
 * A plain bean for one meeting. Date and time are kept as free strings, so nothing is parsed or
 * checked here, and each field is null until set.
 */
package com.baidu.hi.voicecontrol.model;

/**
 * 一条会议: its date, time and title.
 */
public class MeetingEntry {
    private String date;
    private String time;
    private String meetingTitle;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMeetingTitle() {
        return meetingTitle;
    }

    public void setMeetingTitle(String meetingTitle) {
        this.meetingTitle = meetingTitle;
    }
}
