/*
 * Pairs a video-enabled flag with an int ability value.
 */
package com.baidu.hi.voice.conference;

public class VideoAbilityInfo {

    private boolean videoEnabled;
    private int ability;

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Package-private setter, so only this package can change videoEnabled, which starts false.
     */
    void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public int getAbility() {
        return ability;
    }

    public void setAbility(int ability) {
        this.ability = ability;
    }
}
