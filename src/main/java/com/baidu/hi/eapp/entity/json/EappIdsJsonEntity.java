/*
 * Plain fastjson-mapped holder for three long values, puid, agent_id and lm, that are read and
 * written only through getters and setters.
 */
package com.baidu.hi.eapp.entity.json;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;

public class EappIdsJsonEntity extends BaseEntity {

    private long puid;

    /**
     * The JSON key agent_id is mapped onto this camel-case field, so the Java name does not have
     * to match the key.
     */
    @JSONField(name = "agent_id")
    private long agentId;

    private long lm;

    public long getPuid() {
        return puid;
    }

    public void setPuid(long puid) {
        this.puid = puid;
    }

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public long getLm() {
        return lm;
    }

    public void setLm(long lm) {
        this.lm = lm;
    }
}
