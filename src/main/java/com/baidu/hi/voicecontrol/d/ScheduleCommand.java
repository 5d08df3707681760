/*
 * A plain bean for a schedule instruction. Every field starts null, or 0 for interval, until its
 * setter runs. Nothing here checks that time and timeRange are filled consistently.
 */
package com.baidu.hi.voicecontrol.d;

import com.baidu.hi.voicecontrol.model.TimeRange;

/**
 * 日程指令: the kind of schedule, its date ("date", kept as data), time or time range, a repeat
 * interval and the event text.
 */
public class ScheduleCommand extends BaseCommand {
    private String type;
    private String time;
    private TimeRange timeRange;
    private String data;
    /**
     * 0 when no repeat interval has been set; this class does not fix a unit.
     */
    private int interval;
    private String event;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    @Override
    public String toString() {
        // timeRange is printed through its own toString, so that part of the output comes from
        // TimeRange.
        return "ScheduleCommand{" + "type=" + type + ", " + "time=" + time + ", " + "timeRange=" + timeRange + ", " + "data=" + data + ", " + "interval=" + interval + ", " + "event=" + event + '}';
    }
}
