/*
 * Mutable record of one member synchronization: cid, sid and call type, owner and secondary
 * members, member and waiting lists, numeric phase, code, relay id and mode, and forced and locked
 * flags. Every field is set and read through a plain accessor with no validation or copying, so
 * the lists are shared with whoever set them.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public class ConferenceMemberSync {
    /**
     * The media of the created call (0 audio); the create answer carries none, so it stays 0.
     */
    private int mediaFlag;


    private long cid;
    private String sid;
    private ConferenceCall.CallType type;
    /**
     * Owner and secondary members stay null until set; nothing here derives either one from
     * memberList.
     */
    private ConferenceMember ownerMember;
    private ConferenceMember secondaryMember;
    private List<ConferenceMember> memberList;
    /**
     * waitingList is kept apart from memberList, and neither list is checked against the other, so
     * a member could appear in both.
     */
    private List<ConferenceMember> waitingList;
    /**
     * phase, code, relayId and mode are raw ints that default to 0; this class gives none of their
     * values a meaning.
     */
    private int phase;
    private int code;
    private int relayId;
    private int mode;
    /**
     * Both flags default to false until set.
     */
    private boolean forced;
    private boolean locked;

    public ConferenceMemberSync() {
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getRelayId() {
        return relayId;
    }

    public void setRelayId(int relayId) {
        this.relayId = relayId;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public ConferenceCall.CallType getType() {
        return type;
    }

    public void setType(ConferenceCall.CallType type) {
        this.type = type;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public ConferenceMember getSecondaryMember() {
        return secondaryMember;
    }

    public void setSecondaryMember(ConferenceMember secondaryMember) {
        this.secondaryMember = secondaryMember;
    }

    public ConferenceMember getOwnerMember() {
        return ownerMember;
    }

    public void setOwnerMember(ConferenceMember ownerMember) {
        this.ownerMember = ownerMember;
    }

    public List<ConferenceMember> getMemberList() {
        return memberList;
    }

    /**
     * Stores the reference, so this field and the caller's list are the same object and later
     * edits to either are shared.
     */
    public void setMemberList(List<ConferenceMember> memberList) {
        this.memberList = memberList;
    }

    public List<ConferenceMember> getWaitingList() {
        return waitingList;
    }

    /**
     * Same reference sharing as setMemberList; a null list is accepted and returned as null.
     */
    public void setWaitingList(List<ConferenceMember> waitingList) {
        this.waitingList = waitingList;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getMediaFlag() {
        return mediaFlag;
    }

    /**
     * Replaces the default of 0 described on the field.
     */
    public void setMediaFlag(int mediaFlag) {
        this.mediaFlag = mediaFlag;
    }
}
