/*
 * Holds one muted flag that only this package can set and nothing can read here.
 */
package com.baidu.hi.voice.conference;

public class MuteNotify {

    public MuteNotify() {
    }

    private boolean muted;

    void setMuted(boolean muted) {
        this.muted = muted;
    }
}
