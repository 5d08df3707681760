/*
 * A plain mutable holder with getters and setters and no logic. toString prints every field but
 * position.
 */
package com.baidu.hi.cloud.bean;

/**
 * One item of a cloud-synced list (stickers, follows, contacts ...): its unique id, content id,
 * data, sequence and state, and the code the server gave it on the last change.
 */
public class CloudListItem {

    /**
     * uniqueId and cid are independent fields; nothing here ties one to the other or checks that
     * either is set.
     */
    private String uniqueId;
    private long cid;
    private String data;
    private int seq;
    private int listType;
    private int status;
    private int code;
    /**
     * position is not included in toString, so log lines do not show it.
     */
    private int position;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getListType() {
        return listType;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // data is printed whole, so a large payload makes a long log line.
        return "CloudListItem{uniqueId='" + uniqueId + "', cid=" + cid + ", seq=" + seq + ", listType=" + listType
                + ", status=" + status + ", code=" + code + ", data='" + data + "'}";
    }
}
