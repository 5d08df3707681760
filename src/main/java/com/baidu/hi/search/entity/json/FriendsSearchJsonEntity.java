/*
 * Holds only the page number and total count of a friend search answer; fastjson skips any other
 * keys the answer carries.
 */
package com.baidu.hi.search.entity.json;

import com.baidu.hi.BaseEntity;

/**
 * A page of the friend search's results.
 */
public class FriendsSearchJsonEntity extends BaseEntity {
    private int page;
    private int total;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
