/*
 * Holds one sort key and its direction, and renders it as text such as "start_time desc".
 */
package com.baidu.hi.task.views.v2.config;

class SortItem {

    private String key;
    private boolean ascending;

    public SortItem() {
    }

    public SortItem(String key, boolean ascending) {
        this.key = key;
        this.ascending = ascending;
    }

    public String describe() {
        return key + " " + (ascending ? "asc" : "desc");
    }
}
