/*
 * Plain mutable holder for the outcome of adding conference members. It keeps flags saying whether
 * primary and secondary groups are present, a mode value, and the member list of each group.
 * Nothing ties the flags to the lists, so a caller must set both. The setters store the given
 * lists by reference without copying them, and lists that were never set read back as null.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.List;

public class AddMemberResult {
    private boolean hasPrimary;
    private boolean hasSecondary;

    private int mode;

    private List<ConferenceMember> primaryMembers;

    private List<ConferenceMember> secondaryMembers;


    public boolean isHasPrimary() {
        return hasPrimary;
    }

    public void setHasPrimary(boolean hasPrimary) {
        this.hasPrimary = hasPrimary;
    }

    public boolean isHasSecondary() {
        return hasSecondary;
    }

    public void setHasSecondary(boolean hasSecondary) {
        this.hasSecondary = hasSecondary;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public List<ConferenceMember> getPrimaryMembers() {
        return primaryMembers;
    }

    public void setPrimaryMembers(List<ConferenceMember> primaryMembers) {
        this.primaryMembers = primaryMembers;
    }

    public List<ConferenceMember> getSecondaryMembers() {
        return secondaryMembers;
    }

    public void setSecondaryMembers(List<ConferenceMember> secondaryMembers) {
        this.secondaryMembers = secondaryMembers;
    }
}
