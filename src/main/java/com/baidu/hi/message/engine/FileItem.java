/*
 * Reads a file's fid, name, type, size and url attributes after a successful base parse. size must
 * be a decimal number, because Long.parseLong throws on a missing or non-numeric value.
 */
package com.baidu.hi.message.engine;

import org.xmlpull.v1.XmlPullParser;

public class FileItem extends BaseItem {

    private String fileId;
    private String mName;
    private String mType;
    private long size;
    private String mUrl;

    @Override
    public BaseItem parseXml(XmlPullParser parser) {
        BaseItem item = super.parseXml(parser);
        if (item == null) {
            return null;
        }

        fileId = parser.getAttributeValue(null, "fid");
        mName = parser.getAttributeValue(null, "name");
        mType = parser.getAttributeValue(null, "type");
        size = Long.parseLong(parser.getAttributeValue(null, "size"));
        mUrl = parser.getAttributeValue(null, "url");

        return this;
    }
}
