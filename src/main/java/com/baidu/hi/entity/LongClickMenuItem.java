/*
 * A plain holder the menu code fills through its setters. No field is set by a constructor, so
 * each one keeps its Java default until its setter is called.
 */
package com.baidu.hi.entity;

/**
 * One entry of a long-click menu: its title, icon, type and tag.
 */
public class LongClickMenuItem {

    private String title;

    /**
     * Boxed, so getIcon returns null until setIcon is called, even though setIcon takes a
     * primitive int.
     */
    private Integer icon;

    private int type;

    private Object tag;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
