/*
 * Holds an EAPP agent ID and a flag for setting or clearing it as common, and can convert itself
 * into a DeleteEappEvent that carries the same two values.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;

/**
 * 设置常用EAPP请求数据事件
 */
public class SetCommonEappEvent extends BaseEvent {

    // EAPP ID
    private long agentId;

    // 设置常用还是取消常用的标志
    private boolean isCommon;

    /**
     * 获取EAPP ID
     * @return EAPP ID
     */
    public long getAgentId() {
        return agentId;
    }

    /**
     * 设置EAPP ID
     * @param agentId EAPP ID
     */
    public void setAgentId(final long agentId) {
        this.agentId = agentId;
    }

    /**
     * 获取设置常用还是取消常用的标志
     * @return
     *      设置常用还是取消常用的标志，true是设置常用，false是取消常用
     */
    public boolean isCommon() {
        return isCommon;
    }

    /**
     * 设置常用还是取消常用的标志
     * @param isCommon
     *      设置常用还是取消常用的标志，true是设置常用，false是取消常用
     */
    public void setCommon(final boolean isCommon) {
        this.isCommon = isCommon;
    }

    /**
     * Copies agentId and isCommon into a new DeleteEappEvent and sets setSetCommonOperation to
     * true, so the result is marked as coming from a set-common request.
     */
    public DeleteEappEvent changeToDeleteEappEvent() {
        DeleteEappEvent mDeleteEappEvent = new DeleteEappEvent();
        mDeleteEappEvent.setAgentId(getAgentId());
        mDeleteEappEvent.setCommon(isCommon());
        mDeleteEappEvent.setSetCommonOperation(true);
        return mDeleteEappEvent;
    }

    @Override
    public String toString() {
        // Prints isCommon before agentId.
        return "SetCommonEappEvent{" +
               "isCommon=" + isCommon +
               ", agentId=" + agentId +
               '}';
    }
}
