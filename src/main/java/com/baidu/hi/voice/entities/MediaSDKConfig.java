/*
 * Top-level media SDK configuration that fastjson binds from or to JSON. Every field carries an
 * explicit snake_case key, and audio_fx and dynamic_cfg nest AudioFx and DynamicCfg objects, so
 * one JSON document fills the whole tree. The getters and setters do no checks and set no
 * defaults. A nested object therefore stays null until it is set or read from input that contains
 * its key.
 */
package com.baidu.hi.voice.entities;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

/**
 * sdk配置
 */
public class MediaSDKConfig extends BaseEntity{
    /**
     * 音频编码类型
     */
    @JSONField(name = "payload_type")
    private int payloadType;


    /**
     * 本地用户id
     */
    @JSONField(name = "user_id")
    private long userId;

    /**
     * 配置音频，视频，共享，视频旁路
     * 0:audio
     * 1:video
     * 2:datashare
     * 3:datatunnel （用来做视频旁路推流，传给转码中心，可不传）
     */
    @JSONField(name = "audio_type")
    private int audioType;

    /**
     * 音视频连接超时时间,单位ms
     */
    @JSONField(name = "media_timeout")
    private int mediaTimeout;

    /**
     * AudioFx's own keys, aec, hpf, ns and aec_stream_delay, sit inside this nested object, not at
     * the top level.
     */
    @JSONField(name = "audio_fx")
    private AudioFx audioFx;

    /**
     * 打洞动态初始化配置
     */
    @JSONField(name = "dynamic_cfg")
    private DynamicCfg dynamicCfg;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getAudioType() {
        return audioType;
    }

    public void setAudioType(int audioType) {
        this.audioType = audioType;
    }

    public int getMediaTimeout() {
        return mediaTimeout;
    }

    public void setMediaTimeout(int mediaTimeout) {
        this.mediaTimeout = mediaTimeout;
    }

    public AudioFx getAudioFx() {
        return audioFx;
    }

    public void setAudioFx(AudioFx audioFx) {
        this.audioFx = audioFx;
    }

    public DynamicCfg getDynamicCfg() {
        return dynamicCfg;
    }

    public void setDynamicCfg(DynamicCfg dynamicCfg) {
        this.dynamicCfg = dynamicCfg;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }
}
