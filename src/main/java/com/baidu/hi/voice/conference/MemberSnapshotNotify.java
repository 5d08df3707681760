/*
 * Snapshot of conference members added to the ConferenceBaseState fields: the member list, a
 * timestamp, a mode, pending and ended flags, and a host member.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public class MemberSnapshotNotify extends ConferenceBaseState {

    private List<ConferenceMember> members;
    private long timestamp;
    private int mode;
    private boolean pending;
    /**
     * ended can be set but has no getter here.
     */
    private boolean ended;
    /**
     * Null until setHost; nothing here ties it to an entry of members.
     */
    private ConferenceMember host;

    public MemberSnapshotNotify() {
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }

    /**
     * Keeps the caller's list reference, so edits made later by the caller show up in this
     * snapshot.
     */
    public void setMembers(List<ConferenceMember> members) {
        this.members = members;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public ConferenceMember getHost() {
        return host;
    }

    public void setHost(ConferenceMember host) {
        this.host = host;
    }
}
