package com.baidu.hi.message.engine;

import org.xmlpull.v1.XmlPullParser;

/**
 * This base item class represent an xml item,
 * such as "text", "url", "img" and so on.
 */
public class BaseItem {
    private String mId;

    /**
     * This default constructor will be used to parse xml
     */
    BaseItem() {
    }

    /**
     * constructor with special id
     * @param id item id
     */
    public BaseItem(String id) {
        mId = id;
    }

    /**
     * get item id
     * @return item id
     */
    public String getId() {
        return mId;
    }

    /**
     * parse item from xml
     * @param parser xml parser
     * @return self if parse successfully or null if failed
     */
    public BaseItem parseXml(final XmlPullParser parser) {
        // A null parser returns null without touching the id; subclasses test for that result and
        // skip their own attribute reads.
        if (parser == null) {
            return null;
        }

        // An absent id attribute gives a null id.
        mId = parser.getAttributeValue(null, "id");

        return this;
    }
}
