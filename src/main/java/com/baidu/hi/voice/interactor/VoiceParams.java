/*
 * Holds text-to-speech playback settings: an entry type fixed at construction plus mutable volume,
 * pitch and speed.
 */
package com.baidu.hi.voice.interactor;

public class VoiceParams {
    private final int entry;
    /**
     * volume, pitch and speed stay 0 until set; no range is enforced here.
     */
    private int volume;
    private int pitch;
    private int speed;

    public VoiceParams(final int entry) {
        this.entry = entry;
    }

    /**
     * 获得语音播报入口
     * @return 入口类型
     */
    public int getEntry() {
        return entry;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
