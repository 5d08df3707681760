/*
 * A plain bean for one dialog item. The strings stay null until set, and isSelected is an int flag
 * rather than a boolean.
 */
package com.baidu.hi.webapp.core;

/**
 * An item of a dialog a page asks to show.
 */
public class DialogItemFastJson {
    private String name;
    private String value;
    private String toast;
    /**
     * Kept as an int so whatever integer the data holds is carried as it is; 0 when not set.
     */
    private int isSelected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getToast() {
        return toast;
    }

    public void setToast(String toast) {
        this.toast = toast;
    }

    public int getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(int isSelected) {
        this.isSelected = isSelected;
    }
}
