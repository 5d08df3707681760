package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

/**
 * 增加成员通知, as {@link CallProtocolChannel} reads it from an {@link AddMemberNotifyResponse}: the
 * conference and who invited (the host, see {@link ConferenceNotifyBase}), whether that was the
 * user, all members and the peers (the members other than the inviter), and the scene
 * ("transfer" or "default"). It reaches the listeners where a conference notify does.
 */
public class AddMemberNotify extends ConferenceJoinInfo {

    private boolean selfInvite;

    private List<ConferenceMember> members;

    private List<ConferenceMember> peers;

    private String scene;

    /**
     * True when the user sent the invitation, so that the notify updates the user's own call.
     */
    public boolean isSelfInvite() {
        return selfInvite;
    }

    public void setSelfInvite(boolean selfInvite) {
        this.selfInvite = selfInvite;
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
