/*
 * Reports a kickout event at the given time, carrying the reason as its only parameter alongside
 * the base report's data.
 */
package com.baidu.hi.utils;

import com.alibaba.fastjson.JSONObject;

public class KickoutEventReport extends CommonEventReport {
    private final String reason;

    public KickoutEventReport(String reason, long time) {
        super("kickout", time);
        this.reason = reason;
    }

    @Override
    protected JSONObject getParams() {
        JSONObject obj = new JSONObject();
        obj.put("reason", reason);
        return obj;
    }
}
