/*
 * A plain bean for a title tab: name and value strings, and a default flag that is false unless
 * set.
 */
package com.baidu.hi.webapp.core;

/**
 * A title tab a page asks for.
 */
public class TitleItemFastJson {
    private String name;
    private String value;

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

    private boolean isDefault;

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

}
