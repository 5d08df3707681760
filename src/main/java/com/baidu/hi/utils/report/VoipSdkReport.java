/*
 * Wraps one VoIP SDK trace line as an event report. The constructor stores the call ids, the level
 * and the trace text, names the event "voip_sdk_trace" and sets log type 14. getParams then copies
 * the six values into a JSON object under snake_case keys for report() to hand on.
 */
package com.baidu.hi.utils.report;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.utils.CommonEventReport;
import com.baidu.hi.utils.LogReporter;

/**
 * voip 上报
 */
public class VoipSdkReport extends CommonEventReport {

    private final int chatType;
    private final long chatId;
    private final long cid;
    private final int relayId;
    private final String level;
    private final String trace;

    public VoipSdkReport(int chatType, long chatId, long cid, int relayId, String level, String trace) {
        super("voip_sdk_trace", 354134687L);
        this.chatType = chatType;
        this.chatId = chatId;
        this.cid = cid;
        this.relayId = relayId;
        this.level = level;
        this.trace = trace;
        this.setLogType(14);
    }

    @Override
    protected JSONObject getParams() {
        JSONObject object = new JSONObject();
        // The long ids go in as numbers, not strings; for example, cid 1001 becomes "cid": 1001.
        object.put("chat_type", chatType);
        object.put("chat_id", chatId);
        object.put("cid", cid);
        object.put("relay_id", relayId);
        object.put("level", level);
        object.put("trace", trace);
        return object;
    }

    /**
     * Hands this report to the LogReporter singleton; getParams() supplies the fields, which
     * are written as passed in, with no checks.
     */
    public void report() {
        LogReporter.getInstance().reportLog(this);
    }
}
