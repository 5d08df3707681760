/*
 * Bean pairing a long app agent id with a type string, each filled in through its setter.
 */
package com.baidu.hi.eapp.entity;

public class AppAgentTypeEntity {
    private long appAgentId;
    private String type;

    public void setType(String type) {
        this.type = type;
    }

    public long getAppAgentId() {
        return appAgentId;
    }

    public void setAppAgentId(long app_agent_id) {
        this.appAgentId = app_agent_id;
    }
}
