/*
 * Holds a start and end time; isValidRange needs both positive with end after start, and isWithin
 * includes start but excludes end.
 */
package com.baidu.hi.task.models;

public class OATaskDate {
    public long startTime;
    public long endTime;

    @Override
    public String toString() {
        return "OATaskDate [startTime=" + startTime + ", endTime="
                + endTime + "]";
    }

    public boolean isValidRange(){
        return endTime > 0 && startTime > 0 && endTime > startTime;
    }

    public boolean isWithin(long taskTime){
        return  endTime > taskTime
                && taskTime >= startTime;
    }
}
