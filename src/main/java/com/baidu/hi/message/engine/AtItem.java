/*
 * Reads the uid and at attributes of the current tag after a successful base parse; when the base
 * parse returns null, this returns null too.
 */
package com.baidu.hi.message.engine;

import org.xmlpull.v1.XmlPullParser;

public class AtItem extends BaseItem {

    private long uid;
    private String mName;

    @Override
    public BaseItem parseXml(XmlPullParser parser) {
        BaseItem item = super.parseXml(parser);
        if (item == null) {
            return null;
        }

        uid = Long.parseLong(parser.getAttributeValue(null, "uid"));
        mName = parser.getAttributeValue(null, "at");

        return this;
    }
}
