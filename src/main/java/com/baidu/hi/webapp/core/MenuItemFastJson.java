/*
 * A plain bean for a menu item: name and value strings, an int icon id (0 unless set) and a
 * default flag.
 */
package com.baidu.hi.webapp.core;

/**
 * A menu item a page asks for.
 */
public class MenuItemFastJson {
    private String name;
    private String value;
    private int iconId;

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

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    /**
     * Part of the same bean despite being declared after the other accessors; false unless set.
     */
    private boolean isDefault;

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

}
