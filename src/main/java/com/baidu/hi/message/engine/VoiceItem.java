/*
 * Voice content item: after the base class reads the id, parseXml copies the fid, t, md5, d and l
 * attributes into fields as raw strings, with null for any missing attribute.
 */
package com.baidu.hi.message.engine;

import org.xmlpull.v1.XmlPullParser;

/**
 * voice item
 */
public class VoiceItem extends BaseItem {
    private String fileId;

    private String type;

    private String md5;

    private String desc;

    private String link;

    @Override
    public BaseItem parseXml(final XmlPullParser parser) {
        if (super.parseXml(parser) == null) {
            return null;
        }

        fileId = parser.getAttributeValue(null, "fid");
        type = parser.getAttributeValue(null, "t");
        md5 = parser.getAttributeValue(null, "md5");
        desc = parser.getAttributeValue(null, "d");
        link = parser.getAttributeValue(null, "l");

        return this;

    }
}
