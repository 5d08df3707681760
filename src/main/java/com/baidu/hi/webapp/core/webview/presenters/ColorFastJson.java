package com.baidu.hi.webapp.core.webview.presenters;

/**
 * A colour a page hands over.
 */
public class ColorFastJson {
    private String color;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
