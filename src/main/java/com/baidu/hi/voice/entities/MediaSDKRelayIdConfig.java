/*
 * Wraps a single relay id, read and written under the JSON key "relay_id", which stays 0 until
 * set.
 */
package com.baidu.hi.voice.entities;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

/**
 * {@link MediaSDKConfig}
 * 中转id配置
 */
public class MediaSDKRelayIdConfig extends BaseEntity {

    @JSONField(name = "relay_id")
    private int relayId;

    public int getRelayId() {
        return relayId;
    }

    public void setRelayId(int relayId) {
        this.relayId = relayId;
    }
}
