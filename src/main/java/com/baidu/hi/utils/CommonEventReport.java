/*
 * Base for event reports: subclasses name the event, supply a log id and provide params.
 * prepareContent writes action common_event into the header and the event name and params into the
 * body, with log type 8.
 */
package com.baidu.hi.utils;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.entity.LocalLog;

/**
 * 事件上报
 *
 * @ClassName: com.baidu.hi.utils.CommonEventReport
 * {
        "action":"common_event",
        "body": {
            "event": "event_name",
            "params": {
                ...
            }
        }
 * }
 */
public abstract class CommonEventReport extends LocalLog {
    private final String eventName;

    protected CommonEventReport(String eventName, long logId) {
        this.eventName = eventName;
        this.logId = logId;

        setLogType(8);
    }

    @Override
    protected void prepareContent() {
        super.prepareContent();
        headObject.put("action", "common_event");

        bodyObject.put("event", eventName);

        JSONObject params = getParams();
        // A null params object leaves the params key out of the body.
        if (params != null) {
            bodyObject.put("params", params);
        }
    }

    protected abstract JSONObject getParams();
}
