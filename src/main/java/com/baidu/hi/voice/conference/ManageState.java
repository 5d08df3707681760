/*
 * Mutable holder for conference management state: an action, a call type, host and locked flags, a
 * mode number and a list of manage entities. Setters assign without checks, and the list is stored
 * by reference. Unset flags read as false and mode reads as 0.
 */
package com.baidu.hi.voice.conference;

import com.baidu.hi.voice.entities.ManageEntity;
import com.baidu.hi.voice.entities.ConferenceCall.CallType;

import java.util.List;

public class ManageState {
    private String action;

    /**
     * Written through setState. No getter for it appears in this class.
     */
    private CallType state;

    private boolean host;

    private boolean locked;

    /**
     * A plain int with no range check. Its meaning is left to the callers that set and read it.
     */
    private int mode;

    private List<ManageEntity> manageEntities;

    public void setState(CallType state) {
        this.state = state;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<ManageEntity> getManageEntities() {
        return manageEntities;
    }

    public void setManageEntities(List<ManageEntity> manageEntities) {
        this.manageEntities = manageEntities;
    }

}
