/*
 * Builds a "voip_notify" event from a conference id, notify type, call type, optional name and
 * base message id. It sends itself through the LogReporter singleton when report() is called.
 */
package com.baidu.hi.utils.report;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.utils.CommonEventReport;
import com.baidu.hi.utils.LogReporter;

/**
 * 音视频通话通知的上报：notifyType 1 为创建通知、2 为加人通知；callType 0 多人、1 双人、2 双人转多人。
 */
public class VoipNotifyReport extends CommonEventReport {

    static final String EVENT_NAME = "voip_notify";

    private final long cid;
    private final int notifyType;
    private final int callType;
    private final String name;
    private final long baseMsgId;

    public VoipNotifyReport(long cid, int notifyType, int callType, long baseMsgId) {
        // Passes a null name, so reports built this way carry no "name" key.
        this(cid, notifyType, callType, null, baseMsgId);
    }

    public VoipNotifyReport(long cid, int notifyType, int callType, String name, long baseMsgId) {
        super(EVENT_NAME, 0L);
        this.cid = cid;
        this.notifyType = notifyType;
        this.callType = callType;
        this.name = name;
        this.baseMsgId = baseMsgId;
    }

    @Override
    protected JSONObject getParams() {
        JSONObject object = new JSONObject();
        object.put("cid", cid);
        object.put("notify_type", notifyType);
        object.put("call_type", callType);
        // A null name is left out of the parameters rather than sent as null. The other four keys
        // are always present.
        if (name != null) {
            object.put("name", name);
        }
        object.put("base_msg_id", baseMsgId);
        return object;
    }

    public void report() {
        LogReporter.getInstance().reportLog(this);
    }
}
