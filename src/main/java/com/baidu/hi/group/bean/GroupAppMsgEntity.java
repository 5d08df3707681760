/*
 * Mutable record of one group-app message task, identified by taskId, carrying a data payload, a
 * container agent id kept as text, an agent id kept as a long, two dependency strings, a status
 * and extra info. The accessors store and return values without checks, and toString prints every
 * field except extraInfo.
 */
package com.baidu.hi.group.bean;

public class GroupAppMsgEntity {
    private String taskId;//用Id标识任务
    /**
     * Held as a String while agentId is a long, so comparing the two needs a conversion.
     */
    private String containerAgentId;
    private String data;
    private long agentId;
    private String dependencies;
    /**
     * Kept as a separate string next to dependencies; nothing here checks or links the two.
     */
    private String doneDependencies;
    private int status;
    private String extraInfo;

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getContainerAgentId() {
        return containerAgentId;
    }

    public void setContainerAgentId(String containerAgentId) {
        this.containerAgentId = containerAgentId;
    }

    public String getDependencies() {
        return dependencies;
    }

    public void setDependencies(String dependencies) {
        this.dependencies = dependencies;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDoneDependencies() {
        return doneDependencies;
    }

    public void setDoneDependencies(String doneDependencies) {
        this.doneDependencies = doneDependencies;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    @Override
    public String toString() {
        // Omits extraInfo; unset strings print as "null".
        return "GroupAppMsgEntity: taskID: " + taskId
                + " | data: " + data
                + " | containerAgentId: " + containerAgentId
                + " | dependencies: " + dependencies
                + " | doneDependencies: " + doneDependencies
                + " | status: " + status
                + " | agentID: " + agentId;

    }
}
