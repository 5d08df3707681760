/*
 * Mutable event object carrying the result of a note search: the rendered notes found, the
 * keywords searched, a search-way value and a code. Each field is set through its setter and read
 * back through its getter, with no checks or copying in between.
 */
package com.baidu.hi.notes.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.notes.bean.NoteRenderData;

import java.util.List;

public class NoteSearchResultOttoEvent extends BaseEvent {

    private List<NoteRenderData> mNoteSearchResultEntitys;
    private String keyWords;
    private int searchWay;
    private int code;

    /**
     * Read counterpart of setNoteSearchResultEntitys; returns null until that setter is called.
     */
    public List<NoteRenderData> getmNoteSearchResultEntitys() {
        return mNoteSearchResultEntitys;
    }

    public void setNoteSearchResultEntitys(List<NoteRenderData> noteSearchResultEntitys) {
        this.mNoteSearchResultEntitys = noteSearchResultEntitys;
    }

    public String getKeyWords() {
        return keyWords;
    }

    public void setKeyWords(String keyWords) {
        this.keyWords = keyWords;
    }

    public int getSearchWay() {
        return searchWay;
    }

    public void setSearchWay(int searchWay) {
        this.searchWay = searchWay;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Prints only the result count, not the entries; a null list shows as size 0.
        return "NoteSearchResultOttoEvent{" +
                "searchWay=" + searchWay +
                ", code=" + code +
                ", keyWords='" + keyWords + '\'' +
                ", mNoteSearchResultEntitys size =" + (mNoteSearchResultEntitys != null ? mNoteSearchResultEntitys.size() : 0) +
                '}';
    }
}
