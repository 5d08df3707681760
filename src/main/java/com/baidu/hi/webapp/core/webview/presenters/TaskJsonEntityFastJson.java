/*
 * Plain holder of a calendar task a page adds: taskid, title, description, start and end times,
 * and alarm settings. Values are stored as given with no checks, for example on whether endtime
 * comes after starttime.
 */
package com.baidu.hi.webapp.core.webview.presenters;

/**
 * A task a page adds to the calendar.
 */
public class TaskJsonEntityFastJson {
    private String taskid;
    private String title;
    private String description;
    /**
     * Both times are plain longs whose unit is not fixed here; each is 0 until set.
     */
    private long starttime;
    private long endtime;
    /**
     * Held as an int, not a boolean; it and alarmminutes are 0 until set.
     */
    private int hasalarm;
    private int alarmminutes;

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getStarttime() {
        return starttime;
    }

    public void setStarttime(long starttime) {
        this.starttime = starttime;
    }

    public long getEndtime() {
        return endtime;
    }

    public void setEndtime(long endtime) {
        this.endtime = endtime;
    }

    public int getHasalarm() {
        return hasalarm;
    }

    public void setHasalarm(int hasalarm) {
        this.hasalarm = hasalarm;
    }

    public int getAlarmminutes() {
        return alarmminutes;
    }

    public void setAlarmminutes(int alarmminutes) {
        this.alarmminutes = alarmminutes;
    }
}
