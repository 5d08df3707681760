/*
 * Mutable event reporting the result of showing or hiding an app: the direction, whether it
 * succeeded, and the app's agent id. All three default to false or 0 until their setters are
 * called.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

public class EappShowHidedEvent extends BaseEvent {

    /**
     * 是显示
     */
    private boolean isShow;

    /**
     * 操作是否成功
     */
    private boolean isSuccess;

    /**
     * 应用id
     */
    private long agentId;

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    /**
     * Prints all three fields in declaration order for logging.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EappShowHidedEvent{");
        sb.append("isShow=").append(isShow);
        sb.append(", isSuccess=").append(isSuccess);
        sb.append(", agentId=").append(agentId);
        sb.append('}');
        return sb.toString();
    }
}
