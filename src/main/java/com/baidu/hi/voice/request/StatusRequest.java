package com.baidu.hi.voice.request;

/**
 * The user's own microphone state sent to the conference: ability 4 when muted, 8 when not.
 */
public class StatusRequest {

    private final boolean mute;

    private final long cid;

    private final String roomKey;

    public StatusRequest(boolean mute, long cid, String roomKey) {
        this.mute = mute;
        this.cid = cid;
        this.roomKey = roomKey;
    }

    public boolean isMute() {
        return mute;
    }

    public long getCid() {
        return cid;
    }

    public String getRoomKey() {
        return roomKey;
    }

    public int getStatusCode() {
        return mute ? 4 : 8;
    }
}
