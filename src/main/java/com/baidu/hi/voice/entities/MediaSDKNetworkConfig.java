/*
 * Holds the network settings of the media SDK config as a bean, with the network structure kept
 * under the JSON key "network".
 */
package com.baidu.hi.voice.entities;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

/**
 * {@link MediaSDKConfig}
 * 网络配置: the network structure under its own key
 */
public class MediaSDKNetworkConfig extends BaseEntity {

    @JSONField(name = "network")
    private Network network;

    /**
     * Leaves network null until setNetwork is called, so the getter can return null.
     */
    public MediaSDKNetworkConfig() {
    }

    public MediaSDKNetworkConfig(Network network) {
        this.network = network;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }
}
