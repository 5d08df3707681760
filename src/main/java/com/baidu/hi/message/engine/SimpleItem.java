/*
 * Item type that relies on the base parser and returns its result unchanged, which is null when
 * the base parse fails.
 */
package com.baidu.hi.message.engine;

import org.xmlpull.v1.XmlPullParser;

public class SimpleItem extends BaseItem {

    @Override
    public BaseItem parseXml(XmlPullParser parser) {
        BaseItem item = super.parseXml(parser);
        if (item != null) {
            parser.getAttributeValue(null, "id");
        }
        return item;
    }
}
