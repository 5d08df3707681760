/*
 * Mutable holder of one category: its class id, name, sort order, the agent ids it lists, and a
 * flag marking an unauthenticated category.
 */
package com.baidu.hi.eapp.entity.json;

import java.util.List;

/**
 * A category of apps.
 */
public class EappCategoryJsonEntity {
    private int classId;
    private String name;
    /**
     * A plain int; nothing in this class sorts by it.
     */
    private int order;
    /**
     * The list is stored and returned as given, not copied, and is null until set.
     */
    private List<Long> agentIds;
    /**
     * Defaults to false until set.
     */
    private boolean unAuthedCategory;

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<Long> getAgentIds() {
        return agentIds;
    }

    public void setAgentIds(List<Long> agentIds) {
        this.agentIds = agentIds;
    }

    public boolean isUnAuthedCategory() {
        return unAuthedCategory;
    }

    public void setUnAuthedCategory(boolean unAuthedCategory) {
        this.unAuthedCategory = unAuthedCategory;
    }
}
