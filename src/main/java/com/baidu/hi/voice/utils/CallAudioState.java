/*
 * Holds one process-wide audio mode and mute flag for a call and pushes each change to the
 * registered listeners. A listener added later is sent the current state at once, so it does not
 * need to read the getters first. reset only restores the defaults and notifies no one.
 */
package com.baidu.hi.voice.utils;

import com.baidu.hi.voice.entities.ConferenceMember;

import java.util.ArrayList;
import java.util.List;

public class CallAudioState {
    private static final CallAudioState INSTANCE = new CallAudioState();
    
    public static CallAudioState getInstance() {
        return INSTANCE;
    }
    
    public interface AudioStateListener {
        public void onMuteChanged(boolean fromUser, @ConferenceMember.MuteType int muteType);
        public void onModeChanged(int audioMode);
    }

    /**
     * Default mode is 2, which reset restores.
     */
    private int mode = 2;
    private boolean muted = false;

    private final List<AudioStateListener> mListeners = new ArrayList<>();

    /**
     * Listeners hear the mode before the mute change; muted is sent as mute type 2 and unmuted as
     * 0, always with fromUser false.
     */
    public void setAudioState(int mode, boolean muted) {
        this.mode = mode;
        for (AudioStateListener listener : mListeners) {
            listener.onModeChanged(this.mode);
        }

        this.muted = muted;
        for (AudioStateListener listener : mListeners) {
            listener.onMuteChanged(false, this.muted ? 2 : 0);
        }
    }

    public void updateMute(boolean fromUser, @ConferenceMember.MuteType int muteType) {
        // The stored flag comes from ConferenceMember.isMuted, while listeners receive the raw
        // muteType.
        muted = ConferenceMember.isMuted(muteType);
        for (AudioStateListener listener : mListeners) {
            listener.onMuteChanged(fromUser, muteType);
        }
    }
    
    public void addListener(AudioStateListener listener) {
        // Adding a listener already present is ignored and replays nothing.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            listener.onModeChanged(mode);
            listener.onMuteChanged(false, this.muted ? 2 : 0);
        }
    }
    
    public void removeListener(AudioStateListener listener) {
        mListeners.remove(listener);
    }

    public int getMode() {
        return mode;
    }

    public boolean isMuted() {
        return muted;
    }

    public void reset() {
        mode = 2;
        muted = false;
    }
}
