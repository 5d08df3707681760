/*
 * Wraps one page of the enterprise user search's answer: the page number, the total hit count, and
 * the users on this page.
 */
package com.baidu.hi.search.entity.json;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;
import java.util.List;

/**
 * A page of the enterprise user search's results.
 */
public class CorpuserSearchJsonEntity extends BaseEntity {
    private int page;
    private int total;
    /**
     * Maps the JSON key "items" onto itemsEntities; a page with no such key leaves the list null.
     */
    @JSONField(name = "items")
    private List<CorpuserItemsJsonEntity> itemsEntities;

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

    public List<CorpuserItemsJsonEntity> getItemsEntities() {
        return itemsEntities;
    }

    public void setItemsEntities(List<CorpuserItemsJsonEntity> itemsEntities) {
        this.itemsEntities = itemsEntities;
    }
}
