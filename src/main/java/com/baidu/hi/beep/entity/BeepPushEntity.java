package com.baidu.hi.beep.entity;

import com.baidu.hi.BaseEntity;

/**
 * A verification request, pushed (Base64 JSON) or read from a QR code: the request id, the
 * application that asks and the time it was made.
 */
public class BeepPushEntity extends BaseEntity {

    private String authId;

    private String appName;

    private long time;

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "BeepPushEntity{authId=" + authId + ", appName=" + appName + ", time=" + time + '}';
    }
}
