/*
 * Mutable event describing the removal of an app by agent id, plus two flags set separately
 * through setters.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

public class DeleteEappEvent extends BaseEvent {

    private long agentId;

    private boolean isCommon;

    /**
     * Separate from isCommon; a receiver reads both, and every field stays false or 0 until its
     * setter is called.
     */
    private boolean isSetCommonOperation;

    public boolean isSetCommonOperation() {
        return isSetCommonOperation;
    }

    public void setSetCommonOperation(boolean setCommonOperation) {
        isSetCommonOperation = setCommonOperation;
    }

    public boolean isCommon() {
        return isCommon;
    }

    public void setCommon(boolean common) {
        isCommon = common;
    }

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    /**
     * Prints agentId and isCommon only; isSetCommonOperation does not appear in the output.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeleteEappEvent{");
        sb.append("agentId=").append(agentId);
        sb.append(", isCommon=").append(isCommon);
        sb.append('}');
        return sb.toString();
    }
}
