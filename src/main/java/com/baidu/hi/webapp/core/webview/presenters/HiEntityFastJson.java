/*
 * Plain holder of type, id, bdid and userId for a user, group or account a page names. Setters
 * store values unchecked; type and id start at 0 and both string fields at null until set.
 */
package com.baidu.hi.webapp.core.webview.presenters;

/**
 * A user, group or account a page names.
 */
public class HiEntityFastJson {
    private int type;
    private long id;
    private String bdid;
    private String userId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBdid() {
        return bdid;
    }

    public void setBdid(String bdid) {
        this.bdid = bdid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
