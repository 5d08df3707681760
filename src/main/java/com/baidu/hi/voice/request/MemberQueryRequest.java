/*
 * Names the conference whose members are to be queried, by call type, id, cid and room key; all
 * four are final, set once in the constructor and only read back.
 */
package com.baidu.hi.voice.request;

import com.baidu.hi.voice.entities.ConferenceCall.CallType;

/**
 * A query for the members of a conference.
 */
public class MemberQueryRequest {

    private final CallType confType;

    private final long id;

    private final long cid;

    private final String roomKey;

    public MemberQueryRequest(CallType confType, long id, long cid, String roomKey) {
        this.confType = confType;
        this.id = id;
        this.cid = cid;
        this.roomKey = roomKey;
    }

    public CallType getConfType() {
        return confType;
    }

    public long getId() {
        return id;
    }

    public long getCid() {
        return cid;
    }

    public String getRoomKey() {
        return roomKey;
    }
}
