/*
 * Event announcing a state change for an app, identified either by agent id or by package name.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

public class ChangeStateEvent extends BaseEvent {
    /**
     * -1 and the empty string are the unset markers: each two-argument constructor fills only one
     * identifier, so a receiver must check which one is not at its default, e.g. new
     * ChangeStateEvent("pkg", 1) leaves angentId at -1.
     */
    private long angentId = -1;
    private int state = -1;
    private String packageName = "";

    public ChangeStateEvent() {

    }

    public ChangeStateEvent(long angentId, int state) {
        this.angentId = angentId;
        this.state = state;
    }

    public ChangeStateEvent(String packageName, int state) {
        this.packageName = packageName;
        this.state = state;
    }

    public long getAngentId() {
        return angentId;
    }

    public void setAngentId(long angentId) {
        this.angentId = angentId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
