/*
 * Holds the audio device settings of the media SDK config as a bean, with the audio structure kept
 * under the JSON key "audio_dev".
 */
package com.baidu.hi.voice.entities;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

/**
 * {@link MediaSDKConfig}
 * 静音配置: the audio structure under its own key
 */
public class MediaSDKMuteConfig extends BaseEntity {

    @JSONField(name = "audio_dev")
    private AudioDev audioDev;

    /**
     * Leaves audioDev null until setAudioDev is called, so the getter can return null.
     */
    public MediaSDKMuteConfig() {
    }

    public MediaSDKMuteConfig(AudioDev audioDev) {
        this.audioDev = audioDev;
    }

    public AudioDev getAudioDev() {
        return audioDev;
    }

    public void setAudioDev(AudioDev audioDev) {
        this.audioDev = audioDev;
    }
}
