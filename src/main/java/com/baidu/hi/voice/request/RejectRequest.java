package com.baidu.hi.voice.request;

import com.baidu.hi.voice.entities.ConferenceCall.CallType;

/**
 * Rejecting (or hanging up on) the call of a slot: the conference, the reason, an optional reply
 * text that goes into the call record, and whether the call is released afterwards.
 * A slot of -1 matches any call.
 */
public class RejectRequest {

    public final CallType confType;

    public final long id;

    public final long cid;

    public final int slot;

    public final int reason;

    public final String response;

    public final boolean release;

    public RejectRequest(CallType confType, long id, long cid, int slot, int reason, boolean release) {
        this(confType, id, cid, slot, reason, null, release);
    }

    public RejectRequest(CallType confType, long id, long cid, int slot, int reason, String response,
                         boolean release) {
        this.confType = confType;
        this.id = id;
        this.cid = cid;
        this.slot = slot;
        this.reason = reason;
        this.response = response;
        this.release = release;
    }
}
