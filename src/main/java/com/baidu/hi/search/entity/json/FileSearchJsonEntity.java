/*
 * Wraps one page of the file search's answer: the page number, the total hit count, and the file
 * hits on this page.
 */
package com.baidu.hi.search.entity.json;

import com.alibaba.fastjson.annotation.JSONField;
import com.baidu.hi.BaseEntity;
import java.util.List;

/**
 * A page of the file search's results.
 */
public class FileSearchJsonEntity extends BaseEntity {
    private int page;
    private int total;
    /**
     * Maps the JSON key "items" onto itemsEntities; a page with no such key leaves the list null.
     */
    @JSONField(name = "items")
    private List<FileSearchItemsJsonEntity> itemsEntities;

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

    public List<FileSearchItemsJsonEntity> getItemsEntities() {
        return itemsEntities;
    }

    public void setItemsEntities(List<FileSearchItemsJsonEntity> itemsEntities) {
        this.itemsEntities = itemsEntities;
    }
}
