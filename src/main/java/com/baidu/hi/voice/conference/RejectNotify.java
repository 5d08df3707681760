/*
 * Describes a rejection of a conference call: who rejected and why, call type, id, cid and sid,
 * two self-reject flags, whether the rejection was handled, and host display data. toString lists
 * the first nine fields and leaves out handled, hostName and hostAvatar.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;

public class RejectNotify {

    /**
     * Both flags start false; nothing here stops both from being true at once.
     */
    private boolean selfRejectNotify = false;
    private boolean selfOtherClientRejectNotify = false;
    private ConferenceCall.CallType type;
    private long id;
    private long cid;
    /**
     * Printed through its own toString in toString, showing null when unset.
     */
    private ConferenceMember rejecter;
    private int rejectReason;
    /**
     * sid has a setter but no getter, so it can only be read through toString.
     */
    private String sid;
    /**
     * handled starts false and this class never sets it by itself, so a caller must mark it.
     */
    private boolean handled;
    private String hostName;
    private String hostAvatar;

    public ConferenceMember getRejecter() {
        return rejecter;
    }

    public void setRejecter(ConferenceMember rejecter) {
        this.rejecter = rejecter;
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

    public boolean isSelfRejectNotify() {
        return selfRejectNotify;
    }

    public void setSelfRejectNotify(boolean selfRejectNotify) {
        this.selfRejectNotify = selfRejectNotify;
    }

    public boolean isSelfOtherClientRejectNotify() {
        return selfOtherClientRejectNotify;
    }

    public void setSelfOtherClientRejectNotify(boolean selfOtherClientRejectNotify) {
        this.selfOtherClientRejectNotify = selfOtherClientRejectNotify;
    }

    public int getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(int rejectReason) {
        this.rejectReason = rejectReason;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostAvatar() {
        return hostAvatar;
    }

    public void setHostAvatar(String hostAvatar) {
        this.hostAvatar = hostAvatar;
    }

    @Override
    public String toString() {
        // Labels the type field as confType, and quotes sid in single quotes, so a null sid prints
        // as 'null'.
        return "RejectNotify{" +
                "isSelfRejectNotify=" + selfRejectNotify +
                ", isSelfOtherClientRejectNotify=" + selfOtherClientRejectNotify +
                ", confType=" + type +
                ", id=" + id +
                ", cid=" + cid +
                ", rejecter=" + rejecter +
                ", rejectReason=" + rejectReason +
                ", sid='" + sid + '\'' +
                '}';
    }
}
