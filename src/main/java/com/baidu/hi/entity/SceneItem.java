package com.baidu.hi.entity;

/**
 * A scene entry of the electronic card page: an icon and a name.
 */
public class SceneItem {

    private int icon;

    private String name;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
