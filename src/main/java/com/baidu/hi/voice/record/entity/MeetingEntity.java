/*
 * Holds one meeting device or participant that is read from JSON with fastjson. "uid" maps to imid
 * and "scene_type" to sceneType, and the three plat checks identify the device kind by an exact
 * string.
 */
package com.baidu.hi.voice.record.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

public class MeetingEntity extends BaseEntity {

    private static final int SCENE_TYPE_HIBOX_DEFAULT = 1;
    public static final int SCENE_TYPE_HIBOX_TRANSFER = 2;
    public static final int SCENE_TYPE_KICK_OUT = 3;

    /**
     * An empty marker annotation placed on sceneType; it holds no values and does nothing at
     * runtime.
     */
    private @interface SceneType {
    }

    /**
     * The id is kept as a String, so callers that hold numeric ids must compare them as text.
     */
    @JSONField(name = "uid")
    private String imid;
    @SceneType
    @JSONField(name = "scene_type")
    private int sceneType;
    private String plat;
    private String deviceId;
    private String roomIdXp;
    private String displayName;

    public String getImid() {
        return imid;
    }

    public void setImid(String imid) {
        this.imid = imid;
    }

    public int getSceneType() {
        return sceneType;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    public String getPlat() {
        return plat;
    }

    public void setPlat(String plat) {
        this.plat = plat;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getRoomIdXp() {
        return roomIdXp;
    }

    public void setRoomIdXp(String roomIdXp) {
        this.roomIdXp = roomIdXp;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * A null plat makes all three checks false; case matters, so "VHBOX" would not count as this
     * kind.
     */
    public boolean isHiboxDevice() {
        return "vhbox".equals(plat);
    }

    public boolean isHiTvDevice() {
        return "hitv".equals(plat);
    }

    public boolean isCiscoDevice() {
        return "cisco".equals(plat);
    }
}
