/*
 * Base for conference notifications, holding call type, id, cid, host member, sid and a base
 * message id. id, cid and host are package-visible, so subclasses in this package such as
 * ConferenceJoinInfo write them directly. type and sid are private and reached only through
 * accessors, which subclasses may override.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;

public class ConferenceNotifyBase {

    private ConferenceCall.CallType type;
    long id;
    long cid;
    ConferenceMember host;
    private String sid;

    /**
     * baseMsgId is public, so code can write it without going through the setter.
     */
    public long baseMsgId;

    public long getBaseMsgId() {
        return baseMsgId;
    }

    public void setBaseMsgId(long baseMsgId) {
        this.baseMsgId = baseMsgId;
    }

    public ConferenceNotifyBase() {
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

    public ConferenceMember getHost() {
        return host;
    }

    public void setHost(ConferenceMember host) {
        this.host = host;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
