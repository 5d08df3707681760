/*
 * Notification payload adding a ConferenceInfo list, a self-hosted flag and a uid to the
 * ConferenceBaseState fields.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceInfo;

import java.util.List;

public class ConferenceListNotify extends ConferenceBaseState {

    /**
     * uid can be set but has no getter here.
     */
    private long uid;
    private boolean selfHosted;
    private List<ConferenceInfo> conferenceList;

    public ConferenceListNotify() {
    }

    public boolean isSelfHosted() {
        return selfHosted;
    }

    public void setSelfHosted(boolean selfHosted) {
        this.selfHosted = selfHosted;
    }

    public List<ConferenceInfo> getConferenceList() {
        return conferenceList;
    }

    /**
     * Keeps the caller's list reference as is, without copying.
     */
    public void setConferenceList(List<ConferenceInfo> data) {
        conferenceList = data;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }
}
