/*
 * Holds four values, agentId, class_id, app_agent_id and order, each read and written through a
 * plain getter and setter whose name keeps the field's snake_case form. agentId and app_agent_id
 * are separate long fields that nothing here links. toString lists all four, with app_agent_id
 * first.
 */
package com.baidu.hi.eapp.entity;

import com.baidu.hi.BaseEntity;

public class EappEditedResult extends BaseEntity {

    private long agentId;
    private int class_id;
    private long app_agent_id;
    private int order;

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public int getClass_id() {
        return class_id;
    }

    public void setClass_id(int class_id) {
        this.class_id = class_id;
    }

    public long getApp_agent_id() {
        return app_agent_id;
    }

    public void setApp_agent_id(long app_agent_id) {
        this.app_agent_id = app_agent_id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String toString() {
        return "EappEditedResult{" +
                "app_agent_id=" + app_agent_id +
                ", order=" + order +
                ", class_id=" + class_id +
                ", agentId=" + agentId +
                '}';
    }

}
