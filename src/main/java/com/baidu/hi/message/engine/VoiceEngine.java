/*
 * Voice engine that drops calls with a null parser or an empty tag name and otherwise uses the
 * base parsing of actions_bar and bottom_bar elements.
 */
package com.baidu.hi.message.engine;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * engine of voice messages
 */
public class VoiceEngine extends MsgEngine {

    public VoiceEngine(final String type, final String version) {
        super(type, version);
    }


    @Override
    public void parseTag(final XmlPullParser parser, final String tagName) {

        if (parser == null || TextUtils.isEmpty(tagName)) {
            return;
        }

        super.parseTag(parser, tagName);

    }
}
