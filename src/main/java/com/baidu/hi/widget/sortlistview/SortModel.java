package com.baidu.hi.widget.sortlistview;

/**
 * One entry of a sorted list: its name and the letter it is sorted under ("#" for names that
 * start with no letter).
 */
public class SortModel {

    private String name;
    private String sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getSortKey() {
        return sortLetters;
    }
}
