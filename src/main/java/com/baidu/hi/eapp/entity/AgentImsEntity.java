/*
 * Holds one pairing of an agent ID with an ims value as a plain mutable bean. Both fields are 0
 * until they are set.
 */
package com.baidu.hi.eapp.entity;

public class AgentImsEntity {
    private long agentId;
    private long ims;

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public long getIms() {
        return ims;
    }

    public void setIms(long ims) {
        this.ims = ims;
    }
}
