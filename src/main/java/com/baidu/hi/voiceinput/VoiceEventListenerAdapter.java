package com.baidu.hi.voiceinput;

/**
 * A {@link VoiceEventListener} that does nothing, for listeners that want only some of the events.
 */
public class VoiceEventListenerAdapter implements VoiceEventListener {

    @Override
    public void onPartialResult(CharSequence result) {
    }

    @Override
    public void onFinalResult(CharSequence res, String what) {
    }

    @Override
    public void onVolumeChanged(int volume) {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onAsrExit() {
    }

    @Override
    public void onAsrFinishSuccess() {
    }

    @Override
    public void onAsrFinishError(int errorCode, String description) {
    }

    @Override
    public void onAudioData(byte[] data) {
    }
}
