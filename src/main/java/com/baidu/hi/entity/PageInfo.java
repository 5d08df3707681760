/*
 * Holds a total count and a page index behind plain getters and setters; both start at zero, and
 * neither is range-checked.
 */
package com.baidu.hi.entity;

/**
 * 分页信息
 */
public class PageInfo {
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    private int totalCount;
    private int pageIndex;
}
