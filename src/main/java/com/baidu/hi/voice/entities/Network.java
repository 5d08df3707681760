/*
 * Holds a remote address plus remote and local port lists, bound by fastjson to remote_addr,
 * remote_ports and local_ports. The setters keep the list reference they are given, so later
 * changes to that list show through the getters.
 */
package com.baidu.hi.voice.entities;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

import java.util.List;

/**
 * {@link MediaSDKConfig}
 */
public class Network extends BaseEntity {
    @JSONField(name = "remote_addr")
    private String remoteAddr;

    @JSONField(name = "remote_ports")
    private List<Integer> remotePorts;

    @JSONField(name = "local_ports")
    private List<Integer> localPorts;

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public List<Integer> getRemotePorts() {
        return remotePorts;
    }

    public void setRemotePorts(List<Integer> remotePorts) {
        this.remotePorts = remotePorts;
    }

    public List<Integer> getLocalPorts() {
        return localPorts;
    }

    public void setLocalPorts(List<Integer> localPorts) {
        this.localPorts = localPorts;
    }
}
