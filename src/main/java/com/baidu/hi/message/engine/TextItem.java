package com.baidu.hi.message.engine;

import org.xmlpull.v1.XmlPullParser;

/**
 * text item, represents a xml tag item of message text
 * <p/>
 * a piece of message text will be stored as a collection of
 * text items.
 */
public class TextItem extends BaseItem {
    private String mContent;
    /**
     * Typed Object. The parser stores only the apns attribute string here, and selectEngine
     * ignores any value that is not a String.
     */
    private Object apnsValue;

    private String type;

    public TextItem() {
        super();
    }

    public TextItem(final String id) {
        super(id);
    }

    public TextItem(final String id, final String type) {
        super(id);
        this.type = type;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(final String content) {
        mContent = content;
    }

    public Object getApnsValue() {
        return apnsValue;
    }

    public void setApnsValue(final Object object) {
        apnsValue = object;
    }

    @Override
    public BaseItem parseXml(final XmlPullParser parser) {
        if (super.parseXml(parser) == null) {
            return null;
        }
        // An absent c attribute leaves the content null.
        mContent = parser.getAttributeValue(null, "c");
        return this;
    }

    @Override
    public String toString() {
        return "TextItem{" +
                "mContent='" + mContent + '\'' +
                '}';
    }
}
