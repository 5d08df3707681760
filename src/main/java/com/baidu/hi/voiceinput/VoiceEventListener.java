package com.baidu.hi.voiceinput;

/**
 * What a speech recognition session tells its listener (see {@link VoiceResultHandler}): partial
 * and final text, the volume, the start, the end with or without a result, and the recorded audio.
 */
public interface VoiceEventListener {

    void onPartialResult(CharSequence result);

    /**
     * @param res  the recognised text
     * @param what what came after the text's separator (e.g. the audio record id), else ""
     */
    void onFinalResult(CharSequence res, String what);

    void onVolumeChanged(int volume);

    void onReady();

    /**
     * The session ended without a result (pressed too briefly, or given up for a call).
     */
    void onAsrExit();

    void onAsrFinishSuccess();

    void onAsrFinishError(int errorCode, String description);

    void onAudioData(byte[] data);
}
