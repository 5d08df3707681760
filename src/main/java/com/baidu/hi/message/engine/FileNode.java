/*
 * File-message engine that drops calls it cannot use and hands every other tag to MsgEngine's
 * parsing.
 */
package com.baidu.hi.message.engine;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * engine of file messages
 */
public class FileNode extends MsgEngine {
    public FileNode(final String type, final String version) {
        super(type, version);
    }

    @Override
    public void parseTag(final XmlPullParser parser, final String tagName) {
        // TextUtils.isEmpty covers both a null and an "" tag name.
        if (parser == null || TextUtils.isEmpty(tagName)) {
            return;
        }
        super.parseTag(parser, tagName);
    }
}
