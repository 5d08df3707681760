/*
 * Describes a conference exit: whether it happened, the call type, id and cid, a numeric reason
 * and the exit time, all set and read through unchecked accessors.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceCall;

public class ConferenceExitNotify {

    /**
     * Starts false and stays so until setExited(true) is called.
     */
    private boolean exited;
    private ConferenceCall.CallType type;
    private long id;
    private long cid;
    private int reason;
    /**
     * Stored exactly as given, in whatever unit the caller supplies; reads 0 when never set.
     */
    private long exitTime;

    public ConferenceExitNotify() {
    }

    public ConferenceCall.CallType getType() {
        return type;
    }

    public void setType(ConferenceCall.CallType type) {
        this.type = type;
    }

    public long getExitTime() {
        return exitTime;
    }

    public void setExitTime(long exitTime) {
        this.exitTime = exitTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isExited() {
        return exited;
    }

    public void setExited(boolean exited) {
        this.exited = exited;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }
}
