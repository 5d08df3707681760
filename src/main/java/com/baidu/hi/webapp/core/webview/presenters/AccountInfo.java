/*
 * Plain holder of the account a page asks for: imid, corpId, name and baiduId. Each setter stores
 * its value unchanged and each getter returns it; the two long fields start at 0 and the strings
 * at null until set.
 */
package com.baidu.hi.webapp.core.webview.presenters;

/**
 * The account the page asks for.
 */
public class AccountInfo {
    private long imid;
    private long corpId;
    private String name;
    private String baiduId;

    public long getImid() {
        return imid;
    }

    public void setImid(long imid) {
        this.imid = imid;
    }

    public long getCorpId() {
        return corpId;
    }

    public void setCorpId(long corpId) {
        this.corpId = corpId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaiduId() {
        return baiduId;
    }

    public void setBaiduId(String baiduId) {
        this.baiduId = baiduId;
    }
}
