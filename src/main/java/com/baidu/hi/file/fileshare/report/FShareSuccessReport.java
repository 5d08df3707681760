/*
 * Holds one successful file share step with its start and end times and turns it into the JSON
 * object that FShareFileReport lists under "success".
 */
package com.baidu.hi.file.fileshare.report;

import com.alibaba.fastjson.JSONObject;

/**
 * One successful step of a file share (bzCode tells which step), with its timing.
 */
public class FShareSuccessReport {

    public final int bzCode;
    public final long startTime;
    public final long endTime;
    public final int timeout;
    public final String ip;

    public FShareSuccessReport(int bzCode, long startTime, long endTime, int timeout, String ip) {
        this.bzCode = bzCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeout = timeout;
        this.ip = ip;
    }

    JSONObject toJson() {
        JSONObject object = new JSONObject();
        object.put("bz_code", bzCode);
        object.put("start_time", startTime);
        object.put("end_time", endTime);
        // Worked out here rather than stored: a step from 1000 to 1350 gets cost 350.
        object.put("cost", endTime - startTime);
        object.put("timeout", timeout);
        object.put("ip", ip);
        return object;
    }
}
