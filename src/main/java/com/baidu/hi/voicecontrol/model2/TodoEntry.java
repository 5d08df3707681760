/*
 * A plain bean for one to-do. Date and time are unparsed strings, and every field is null until
 * set.
 */
package com.baidu.hi.voicecontrol.model2;

/**
 * 一条待办: its date, time and title.
 */
public class TodoEntry {
    private String date;
    private String time;
    private String title;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
