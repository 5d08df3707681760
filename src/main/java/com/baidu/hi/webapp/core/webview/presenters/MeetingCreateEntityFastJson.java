/*
 * A plain mutable bean with a public no-argument constructor and a getter/setter pair for each of
 * its four fields: three long identifiers and a check-code string.
 */
package com.baidu.hi.webapp.core.webview.presenters;

import com.baidu.hi.BaseEntity;

public class MeetingCreateEntityFastJson extends BaseEntity {
    private long cid;
    private long topicId;
    private long boxId;
    private String checkCode;

    /**
     * Nothing is validated here, so the long fields stay 0 and checkCode stays null until a setter
     * is called.
     */
    public MeetingCreateEntityFastJson() {
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public long getTopicId() {
        return topicId;
    }

    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }

    public long getBoxId() {
        return boxId;
    }

    public void setBoxId(long boxId) {
        this.boxId = boxId;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

}
