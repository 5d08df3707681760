package com.baidu.hi.voice.request;

import com.baidu.hi.voice.entities.ConferenceCall.CallType;

/**
 * Joining a conference by its session id.
 */
public class SidCallRequest {

    private final CallType confType;

    private final long id;

    private final String sid;

    private final long uid;

    public SidCallRequest(CallType confType, long id, String sid, long uid) {
        this.confType = confType;
        this.id = id;
        this.sid = sid;
        this.uid = uid;
    }

    public CallType getConfType() {
        return confType;
    }

    public long getId() {
        return id;
    }

    public String getSid() {
        return sid;
    }

    public long getUid() {
        return uid;
    }
}
