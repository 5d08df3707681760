/*
 * Holds the dynamic hole-punching settings nested under dynamic_cfg in the media SDK config.
 * fastjson binds each field to an explicit snake_case key, and each is exposed through a plain
 * getter and setter.
 */
package com.baidu.hi.voice.entities;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

/**
 * {@link MediaSDKConfig}
 * 字段的详细内容
 */
public class DynamicCfg extends BaseEntity {
    /**
     * 收包最大间隔, ms
     */
    @JSONField(name = "rtp_pkg_max_interval")
    private int rtpPkgMaxInterval;


    /**
     * 多少个包之后创建
     */
    @JSONField(name = "udp_ping_pkg_max_num")
    private int udpPingPkgMaxNum;

    /**
     * 超时时间，多少ms之后创建
     */
    @JSONField(name = "udp_ping_pkg_timeout_ms")
    private long udpPingPkgTimeoutNum;

    public int getUdpPingPkgMaxNum() {
        return udpPingPkgMaxNum;
    }

    public void setUdpPingPkgMaxNum(int udpPingPkgMaxNum) {
        this.udpPingPkgMaxNum = udpPingPkgMaxNum;
    }

    /**
     * This value is bound to udp_ping_pkg_timeout_ms, so it holds milliseconds despite the Num
     * suffix; it is a long where the other two fields are int.
     */
    public long getUdpPingPkgTimeoutNum() {
        return udpPingPkgTimeoutNum;
    }

    public void setUdpPingPkgTimeoutNum(long udpPingPkgTimeoutNum) {
        this.udpPingPkgTimeoutNum = udpPingPkgTimeoutNum;
    }

    public int getRtpPkgMaxInterval() {
        return rtpPkgMaxInterval;
    }

    public void setRtpPkgMaxInterval(int rtpPkgMaxInterval) {
        this.rtpPkgMaxInterval = rtpPkgMaxInterval;
    }
}
