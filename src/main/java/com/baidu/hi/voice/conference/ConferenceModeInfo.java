/*
 * Describes a conference's mode: call type, id and cid, name, owner member, and muted and locked
 * flags, each through a plain accessor.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;

public class ConferenceModeInfo {

    private ConferenceCall.CallType type;
    private long id;
    private long cid;
    /**
     * Initialized to false, the same as the Java default, so a fresh instance reports neither
     * muted nor locked.
     */
    private boolean muted = false;
    private boolean locked = false;
    /**
     * name may stay null; nothing here checks it.
     */
    private String name;
    /**
     * Null until setOwnerMember is called; nothing here checks it against id or cid.
     */
    private ConferenceMember ownerMember;

    public ConferenceMember getOwnerMember() {
        return ownerMember;
    }

    public void setOwnerMember(ConferenceMember ownerMember) {
        this.ownerMember = ownerMember;
    }

    public ConferenceCall.CallType getType() {
        return type;
    }

    public void setType(ConferenceCall.CallType type) {
        this.type = type;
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

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
