/*
 * Mutable holder for one conference record, filled through setters: ids, version, room key, call
 * type, members, the acting member and flags. uid, action and mediaEnabled have only setters here,
 * so this class never hands them back.
 */
package com.baidu.hi.voice.entities;

import java.util.List;

public class ConferenceMessage {

    private long uid;
    private long cid;
    private String version;
    /**
     * Null rather than empty until setMembers is called, so readers must check before iterating.
     */
    private List<ConferenceMember> members = null;
    private ConferenceCall.CallType confType;
    private ConferenceMember member;
    private boolean flagged;
    private boolean mediaEnabled;
    private long baseMsgId;
    private long id;
    /**
     * Stored through setAction only; no getter exposes it here.
     */
    private int action;
    private String roomKey;
    /**
     * True when a two-party record came without call_type.
     */
    private boolean callTypeAbsent;

    public ConferenceMessage() {
    }


    public void setAction(int action) {
        this.action = action;
    }


    public long getBaseMsgId() {
        return baseMsgId;
    }

    public void setBaseMsgId(long baseMsgId) {
        this.baseMsgId = baseMsgId;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public ConferenceCall.CallType getConfType() {
        return confType;
    }

    public void setConfType(ConferenceCall.CallType confType) {
        this.confType = confType;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public ConferenceMember getMember() {
        return member;
    }

    public void setMember(ConferenceMember member) {
        this.member = member;
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }

    public void setMembers(List<ConferenceMember> members) {
        this.members = members;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMediaEnabled(boolean mediaEnabled) {
        this.mediaEnabled = mediaEnabled;
    }

    public String getRoomKey() {
        return roomKey;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    public boolean isCallTypeAbsent() {
        return callTypeAbsent;
    }

    public void setCallTypeAbsent(boolean callTypeAbsent) {
        this.callTypeAbsent = callTypeAbsent;
    }
}
