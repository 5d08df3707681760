/*
 * Holds an agent's id, state and progress for lookup by agent id; progress is -1 until the
 * three-argument constructor or setProgress supplies it, and only progress has a setter.
 */
package com.baidu.hi.eapp.entity;

public class AppAgentState {
    public long agentId;
    private int state;
    private int progress = -1;

    public AppAgentState() {
    }

    public AppAgentState(long agentId, int state, int progress) {
        this.agentId = agentId;
        this.state = state;
        this.progress = progress;
    }

    public long getAgentId() {
        return agentId;
    }

    public int getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
