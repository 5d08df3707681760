/*
 * Plain bean with one getter and setter per toolbar value; nothing links the fields, so ul and ol
 * can both be true and setting one style does not clear another.
 */
package com.baidu.hi.notes.bean;

/**
 * State of the note editor's toolbar, as the editor page reports it.
 */
public class EditorSettings {
    /**
     * Until set, every flag is false, fontSize is 0, and bodyStyle and color are null.
     */
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean strike;
    private boolean ul;
    private boolean ol;
    private int fontSize;
    /**
     * bodyStyle and color are kept as the strings given; no format is checked here.
     */
    private String bodyStyle;
    private String color;

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isStrike() {
        return strike;
    }

    public void setStrike(boolean strike) {
        this.strike = strike;
    }

    public boolean isUl() {
        return ul;
    }

    public void setUl(boolean ul) {
        this.ul = ul;
    }

    public boolean isOl() {
        return ol;
    }

    public void setOl(boolean ol) {
        this.ol = ol;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getBodyStyle() {
        return bodyStyle;
    }

    public void setBodyStyle(String bodyStyle) {
        this.bodyStyle = bodyStyle;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
