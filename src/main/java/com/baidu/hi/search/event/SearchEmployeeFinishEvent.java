/*
 * Carries the outcome of one employee search to its listeners as a plain holder. The fields are
 * set one by one and nothing ties them together, so a sender must fill code, result and toastMsgId
 * consistently itself.
 */
package com.baidu.hi.search.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.search.entity.ContactEntity;

import java.util.List;

/**
 * The end of an employee search: code 0 with the results, or an error code with the message to show.
 */
public class SearchEmployeeFinishEvent extends BaseEvent {
    /**
     * The keywords the search ran with, carried alongside the outcome.
     */
    private String query;
    private int code;
    private int page;
    private int total;
    private List<ContactEntity> result;
    /**
     * A message resource id, 0 when the sender sets none; only meaningful when code is not 0.
     */
    private int toastMsgId;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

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

    public List<ContactEntity> getResult() {
        return result;
    }

    public void setResult(List<ContactEntity> result) {
        this.result = result;
    }

    public int getToastMsgId() {
        return toastMsgId;
    }

    public void setToastMsgId(int toastMsgId) {
        this.toastMsgId = toastMsgId;
    }
}
