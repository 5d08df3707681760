package com.baidu.hi.tts;

/**
 * speak callback interface
 */
public interface SpeechCallback {

    /**
     * start callback
     */
    void start();

    /**
     * finish callback
     *
     * @param success boolean
     */
    void finish(boolean success);
}
