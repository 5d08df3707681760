/*
 * Holds a single enabled flag, which can be set but not read here.
 */
package com.baidu.hi.voice.conference;

public class ConferenceFlagNotify {

    private boolean enabled;

    public ConferenceFlagNotify() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
