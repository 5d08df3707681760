/*
 * Adds a level, a self-hosted flag and a list of Friend entries to the ConferenceBaseState fields.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.entity.Friend;

import java.util.List;

public class ConferenceEntriesInfo extends ConferenceBaseState {

    private int level;
    private boolean selfHosted;
    private List<Friend> entries;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Package-private and with no getter here, so selfHosted can only be written from this
     * package.
     */
    void setSelfHosted(boolean selfHosted) {
        this.selfHosted = selfHosted;
    }

    public List<Friend> getEntries() {
        return entries;
    }

    public void setEntries(List<Friend> entries) {
        this.entries = entries;
    }
}
