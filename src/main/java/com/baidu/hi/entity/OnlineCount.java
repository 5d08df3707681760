/*
 * Holds a department's two counts, both 0 until set. The setters do not check that online stays
 * within total or that either count is non-negative.
 */
package com.baidu.hi.entity;

/**
 * Online and total member counts of a department.
 */
public class OnlineCount {

    private int onlineCount;

    private int totalCount;

    public int getOnlineCount() {
        return onlineCount;
    }

    public void setOnlineCount(int onlineCount) {
        this.onlineCount = onlineCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
