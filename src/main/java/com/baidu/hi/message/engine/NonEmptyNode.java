/*
 * Message node with no fields of its own: it ignores a null parser or an empty tag name and passes
 * every other tag to the base parser.
 */
package com.baidu.hi.message.engine;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class NonEmptyNode extends MsgEngine {


    public NonEmptyNode(String id, String version) {
        super(id, version);
    }

    @Override
    public void parseTag(XmlPullParser parser, String xmlName) {
        if (parser == null || TextUtils.isEmpty(xmlName)) {
            return;
        }

        super.parseTag(parser, xmlName);
    }
}
