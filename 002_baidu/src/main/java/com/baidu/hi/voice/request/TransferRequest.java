package com.baidu.hi.voice.request;

import com.baidu.hi.voice.entities.ConferenceCall.CallType;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

/**
 * Transferring members of a conference (e.g. "trans_pstn": to their phones).
 */
public class TransferRequest {

    private final CallType confType;

    private final long id;

    private final long cid;

    private final String roomKey;

    private final String action;

    private final List<ConferenceMember> members;

    public TransferRequest(CallType confType, long id, long cid, String roomKey, String action,
                           List<ConferenceMember> members) {
        this.confType = confType;
        this.id = id;
        this.cid = cid;
        this.roomKey = roomKey;
        this.action = action;
        this.members = members;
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

    public String getAction() {
        return action;
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }
}
