package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted when the user's authentication state for the apps has changed.
 */
public class AuthedChangeEvent extends BaseEvent {
    private boolean authed;

    public boolean isAuthed() {
        return authed;
    }

    public void setAuthed(boolean authed) {
        this.authed = authed;
    }
}
