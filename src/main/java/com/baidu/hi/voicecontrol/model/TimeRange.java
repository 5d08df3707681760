/*
 * Holds a begin and end date and a begin and end time as unparsed strings. They are set only
 * through setters and read back only through toString, which prints all four.
 */
package com.baidu.hi.voicecontrol.model;

public class TimeRange {
	private String beginDate;
	private String endDate;
	private String beginTime;
	private String endTime;

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "TimeRange [beginDate=" + beginDate + ", endDate=" + endDate + ", beginTime=" + beginTime + ", endTime="
                + endTime + "]";
    }
}
