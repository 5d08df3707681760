/*
 * Describes one client session of a contact: device label, platform code, time, location and
 * status. toJson and fromJson convert it to and from a fastjson object using the same five keys,
 * so a string from toJson reads back into an equal PeerInfo. equals and hashCode cover all five
 * fields, so instances work as set members or map keys.
 */
package com.baidu.hi.entity;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 联系人 PeerInfo 真实实体
 */
public class PeerInfo {

    /**
     * Peer客户端标识
     */
    public String device;

    public int platform;

    public long time;

    public String location;

    public int status;

    @Override
    public String toString() {
        return "PeerInfo{" + "device='" + device + '\'' + ", platform=" + platform + ", time=" + time + ", location='"
                + location + '\'' + ", status=" + status + '}';
    }

    /**
     * The keys written here must match the ones read in fromJson.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("platform", platform);
        jsonObject.put("time", time);
        jsonObject.put("device", device);
        jsonObject.put("location", location);
        jsonObject.put("status", status);
        return jsonObject.toJSONString();
    }

    /**
     * platform, time and status are unboxed from getInteger and getLong into primitives, so a JSON
     * object missing any of those keys throws NullPointerException. device and location may be
     * absent and then stay null.
     */
    public static PeerInfo fromJson(@NonNull String json) {
        JSONObject jsonObject = JSON.parseObject(json);
        PeerInfo peerInfo = new PeerInfo();
        peerInfo.platform = jsonObject.getInteger("platform");
        peerInfo.time = jsonObject.getLong("time");
        peerInfo.device = jsonObject.getString("device");
        peerInfo.location = jsonObject.getString("location");
        peerInfo.status = jsonObject.getInteger("status");
        return peerInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() rather than using instanceof keeps a subclass instance from
        // equalling a PeerInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PeerInfo peerInfo = (PeerInfo) o;

        if (platform != peerInfo.platform) {
            return false;
        }
        if (time != peerInfo.time) {
            return false;
        }
        if (status != peerInfo.status) {
            return false;
        }
        if (device != null ? !device.equals(peerInfo.device) : peerInfo.device != null) {
            return false;
        }
        return location != null ? location.equals(peerInfo.location) : peerInfo.location == null;

    }

    @Override
    public int hashCode() {
        int result = platform;
        // Folds the 64-bit time into 32 bits by XOR-ing its upper half into its lower half.
        // Example: time = 2^32 + 5 gives (2^32 + 5) ^ 1 = 2^32 + 4, which casts to 4.
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + (device != null ? device.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + status;
        return result;
    }
}
