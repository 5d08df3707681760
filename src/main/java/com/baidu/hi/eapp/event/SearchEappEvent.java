/*
 * Mutable result of one search page: the keyword, the page number, the apps found on it and
 * whether it is the last page, all filled through setters.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.eapp.entity.EappEntity;
import java.util.List;

/**
 * The result of one page of an app search.
 */
public class SearchEappEvent extends BaseEvent {
    private String keyWord;
    /**
     * An int that stays 0 until set.
     */
    private int page;
    private List<EappEntity> result;
    /**
     * false until set, so an event whose setter never ran reads as having more pages to come.
     */
    private boolean last;

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public List<EappEntity> getResult() {
        return result;
    }

    public void setResult(List<EappEntity> result) {
        this.result = result;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
