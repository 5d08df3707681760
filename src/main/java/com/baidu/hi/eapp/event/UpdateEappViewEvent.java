package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Posted when an app's entry must be drawn again.
 */
public class UpdateEappViewEvent extends BaseEvent {
    private final long agentId;

    public UpdateEappViewEvent(long agentId) {
        this.agentId = agentId;
    }

    public long getAgentId() {
        return agentId;
    }
}
