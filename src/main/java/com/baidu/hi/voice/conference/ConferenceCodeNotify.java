/*
 * Holds one conference code notification: call type, cid, numeric code, sid, relay id, mode and a
 * flag for whether an ack is needed. Each field is set and read through a plain accessor with no
 * checks or conversion.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceCall;

public class ConferenceCodeNotify {

    private ConferenceCall.CallType type;
    private long cid;
    private int code;
    /**
     * sid may stay null; nothing here validates it or ties it to cid.
     */
    private String sid;
    private int relayId;
    private int mode;
    /**
     * Defaults to false, so a notification built without setNeedsAck reports that no ack is
     * needed.
     */
    private boolean needsAck;

    public boolean isNeedsAck() {
        return needsAck;
    }

    public void setNeedsAck(boolean needsAck) {
        this.needsAck = needsAck;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getRelayId() {
        return relayId;
    }

    public void setRelayId(int relayId) {
        this.relayId = relayId;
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

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
