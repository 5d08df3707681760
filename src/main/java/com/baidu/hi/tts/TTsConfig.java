/*
 * Holds the two text-to-speech settings, gender and ringer, in final public fields that
 * TtsController.configure serializes to JSON for the plugin.
 */
package com.baidu.hi.tts;

/**
 * 朗读配置类
 */
public class TTsConfig {

    @TTS_CONFIG_GENDER
    public final String gender;

    @TTS_CONFIG_RINGER
    public final String ringer;

    public TTsConfig(@TTS_CONFIG_GENDER String gender, @TTS_CONFIG_RINGER String ringer) {
        this.gender = gender;
        this.ringer = ringer;
    }

    /**
     * 设置朗读铃声
     */
    public @interface TTS_CONFIG_RINGER {}

    /**
     * 设置朗读发音人性别
     */
    public @interface TTS_CONFIG_GENDER {}
}
