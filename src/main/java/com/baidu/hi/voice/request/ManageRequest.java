/*
 * Bundles one management action with the conference it applies to. The call type, id, cid and room
 * key identify the conference; the action string names the operation, and targets lists the
 * members it acts on. Every field is final and set only by the constructor.
 */
package com.baidu.hi.voice.request;

import com.baidu.hi.voice.entities.ConferenceCall.CallType;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

/**
 * A manager's action on members of the current conference ("mute", "unmute", "remove_member",
 * ...), with the conference it applies to.
 */
public class ManageRequest {

    private final CallType confType;

    private final long id;

    private final long cid;

    private final String roomKey;

    private final String action;

    private final List<ConferenceMember> targets;

    public ManageRequest(CallType confType, long id, long cid, String roomKey, String action,
                         List<ConferenceMember> targets) {
        this.confType = confType;
        this.id = id;
        this.cid = cid;
        this.roomKey = roomKey;
        this.action = action;
        // Stores the caller's list itself, neither copied nor checked for null, so later changes
        // to it show through getTargets.
        this.targets = targets;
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

    public List<ConferenceMember> getTargets() {
        return targets;
    }
}
