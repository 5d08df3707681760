/*
 * Holds the message-search part of the search answer: its own status code and message, paging
 * data, timing values, the total hit count and the list of found messages. Every field is a plain
 * value set by fastjson through its setter with no checks, so absent keys keep Java defaults.
 */
package com.baidu.hi.search.entity.json;

import com.baidu.hi.BaseEntity;
import java.util.List;

/**
 * A page of the message search's results (the "msg" part of the answer).
 */
public class MsgCollectionJsonEntity extends BaseEntity {
    /**
     * This part's own status, read apart from the code field of SearchResultJsonEntity; each may
     * be set without the other.
     */
    private int code;
    private String message;
    private int page;
    private int pageSize;
    /**
     * Both timing fields are longs taken as sent; nothing here converts or checks their unit.
     */
    private long qTime;
    private long elapsedTime;
    private int total;
    /**
     * Null when the answer has no message list, so callers must check before iterating.
     */
    private List<BaseMsgJsonEntity> msgList;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public long getQTime() {
        return qTime;
    }

    public void setQTime(long qTime) {
        this.qTime = qTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<BaseMsgJsonEntity> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<BaseMsgJsonEntity> msgList) {
        this.msgList = msgList;
    }
}
