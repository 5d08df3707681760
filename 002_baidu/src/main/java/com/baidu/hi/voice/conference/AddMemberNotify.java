package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceCall.CallType;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

/**
 * 增加成员通知, as {@link CallProtocolChannel} reads it from an {@link AddMemberNotify2}: who
 * invited (the host), whether that was the user, the conference, all members and the peers (the
 * members other than the inviter), and the scene ("transfer" or "default").
 */
public class AddMemberNotify {

    private long baseMsgId;

    private boolean selfInvite;

    private CallType type;

    private long id;

    private long cid;

    private String roomKey;

    private ConferenceMember host;

    private List<ConferenceMember> members;

    private List<ConferenceMember> peers;

    private String scene;

    public long getBaseMsgId() {
        return baseMsgId;
    }

    public void setBaseMsgId(long baseMsgId) {
        this.baseMsgId = baseMsgId;
    }

    /**
     * True when the user sent the invitation, so that the notify updates the user's own call.
     */
    public boolean isSelfInvite() {
        return selfInvite;
    }

    public void setSelfInvite(boolean selfInvite) {
        this.selfInvite = selfInvite;
    }

    public CallType getType() {
        return type;
    }

    public void setType(CallType type) {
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

    public String getRoomKey() {
        return roomKey;
    }

    public void setSid(String sid) {
        this.roomKey = sid;
    }

    public ConferenceMember getHostMember() {
        return host;
    }

    public void setHost(ConferenceMember host) {
        this.host = host;
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }

    public void setMembers(List<ConferenceMember> members) {
        this.members = members;
    }

    public List<ConferenceMember> getPeers() {
        return peers;
    }

    public void setPeers(List<ConferenceMember> peers) {
        this.peers = peers;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }
}
