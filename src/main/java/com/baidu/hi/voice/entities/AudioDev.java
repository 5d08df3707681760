/*
 * Holds one audio device setting, the mute flag, behind a plain setter and getter that store any
 * int without checks.
 */
package com.baidu.hi.voice.entities;

import com.baidu.hi.BaseEntity;

/**
 * {@link MediaSDKConfig}
 * audio结构体定义
 */
public class AudioDev extends BaseEntity {

    /**
     * 0：不静音；1：静音
     */
    private int mute;

    public void setMute(int mute) {
        this.mute = mute;
    }

    public int getMute() {
        return mute;
    }
}
