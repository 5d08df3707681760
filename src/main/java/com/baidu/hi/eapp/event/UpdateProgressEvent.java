/*
 * Immutable event with an app's agent id, a status code and a progress value, all fixed in the
 * constructor.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * Install progress of an app.
 */
public class UpdateProgressEvent extends BaseEvent {
    /**
     * A boxed Long, so it can be null, and comparing two ids with == tests identity, not value.
     */
    private final Long agentId;
    private final int status;
    private final int progress;

    public UpdateProgressEvent(Long agentId, int status, int progress) {
        this.agentId = agentId;
        this.status = status;
        this.progress = progress;
    }

    public Long getAgentId() {
        return agentId;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
