/*
 * Join information for a conference, extending ConferenceNotifyBase with its own sid, flags,
 * version and member lists. The primary member also becomes the inherited host, and toString
 * reports the inherited id and cid.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public class ConferenceJoinInfo extends ConferenceNotifyBase {

    /**
     * Separate from the base class's private sid: the overridden getSid and setSid below use this
     * field, so the base field is never touched through them.
     */
    private String sid;
    private boolean enabled;
    private boolean muteAll;
    private boolean voiceOn;
    private String version;
    private ConferenceMember primaryMember;
    private ConferenceMember secondaryMember;
    private List<ConferenceMember> memberList;

    public ConferenceJoinInfo() {
    }

    public ConferenceMember getPrimaryMember() {
        return primaryMember;
    }

    public void setPrimaryMember(ConferenceMember primaryMember) {
        // Also writes the package-visible host field of ConferenceNotifyBase, so getHost returns
        // this member unless setHost is called afterwards.
        this.host = primaryMember;
        this.primaryMember = primaryMember;
    }

    public boolean isVoiceOn() {
        return voiceOn;
    }

    public void setVoiceOn(boolean voiceOn) {
        this.voiceOn = voiceOn;
    }

    public ConferenceMember getSecondaryMember() {
        return secondaryMember;
    }

    public void setSecondaryMember(ConferenceMember secondaryMember) {
        this.secondaryMember = secondaryMember;
    }

    public List<ConferenceMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<ConferenceMember> memberList) {
        this.memberList = memberList;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * muteAll has no getter here, so this class only writes it.
     */
    public void setMuteAll(boolean muteAll) {
        this.muteAll = muteAll;
    }

    @Override
    public String getSid() {
        return sid;
    }

    @Override
    public void setSid(String sid) {
        this.sid = sid;
    }

    @Override
    public String toString(){
        // id and cid are the base class fields; sid, members and flags are left out of this text.
        return "id: " + this.id + " cid: " + this.cid;
    }
}
