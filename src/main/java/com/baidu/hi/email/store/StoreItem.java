package com.baidu.hi.email.store;

/**
 * Base of the rows kept in the mail store (folders, messages, attachments): the row id.
 */
public class StoreItem {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
