/*
 * Mutable holder of paging values (offset, limit, total count, page size) plus a user id. It has
 * plain getters and setters with no checks, so any int, including a negative, is accepted. uid has
 * a setter but no getter.
 */
package com.baidu.hi.paging;

public class PageParams {

    /* 页面偏移 */
    private int offset;

    private int limit;

    /* 记录总数 */
    private int count;

    /* 页面的大小(每页展示多少条) */
    private int pageSize;

    private long uid;

    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
