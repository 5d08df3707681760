/*
 * Mutable holder for one conference session: an action string, a call type state, manage entities,
 * a self flag, the member list, a uid and a cid. Each setter only assigns, with no checks. The
 * lists are kept as the same references the caller passed in, so later changes to those lists are
 * visible through the getters. Fields not yet set keep Java defaults: null for objects, 0 for the
 * ids, false for the flag.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.ManageEntity;
import com.baidu.hi.voice.entities.ConferenceCall.CallType;

import java.util.List;

public class ConferenceSession {
    private String action;

    private CallType state;

    private List<ManageEntity> manageEntities;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<ManageEntity> getManageEntities() {
        return manageEntities;
    }

    public void setManageEntities(List<ManageEntity> manageEntities) {
        this.manageEntities = manageEntities;
    }

    public CallType getState() {
        return state;
    }

    public void setState(CallType state) {
        this.state = state;
    }

    /**
     * Written through setSelf. No getter for it appears in this class.
     */
    private boolean isSelf;

    public void setSelf(boolean self) {
        isSelf = self;
    }

    /*
     * 会议成员列表
     */
    private List<ConferenceMember> members;

    private long uid;

    private long cid;

    public List<ConferenceMember> getMembers() {
        return members;
    }

    public void setMembers(List<ConferenceMember> members) {
        this.members = members;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }
}
