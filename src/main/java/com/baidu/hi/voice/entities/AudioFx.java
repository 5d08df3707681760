/*
 * Holds the audio processing switches and the stream delay that the media SDK config nests under
 * audio_fx. Each field has a plain getter and setter with no range checks.
 */
package com.baidu.hi.voice.entities;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

/**
 * {@link MediaSDKConfig}
 * audiofx字段详情
 */
public class AudioFx extends BaseEntity {
    /**
     * 配置voip底层的 AEC 开关
     */
    private int aec;

    /**
     * 配置voip底层的 HPF 开关
     */
    private int hpf;

    /**
     * 配置voip底层的 NS 开关
     */
    private int ns;

    /**
     * 配置voip底层的 aec_stream_delay 值
     */
    @JSONField(name = "aec_stream_delay")
    private int aecStreamDelay;

    public int getAec() {
        return aec;
    }

    public void setAec(int aec) {
        this.aec = aec;
    }

    public int getHpf() {
        return hpf;
    }

    public void setHpf(int hpf) {
        this.hpf = hpf;
    }

    public int getNs() {
        return ns;
    }

    public void setNs(int ns) {
        this.ns = ns;
    }

    public int getAecStreamDelay() {
        return aecStreamDelay;
    }

    /**
     * fastjson reads and writes this value under aec_stream_delay, while aec, hpf and ns use their
     * field names as keys.
     */
    public void setAecStreamDelay(int aecStreamDelay) {
        this.aecStreamDelay = aecStreamDelay;
    }
}
