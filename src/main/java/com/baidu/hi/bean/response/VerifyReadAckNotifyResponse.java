/*
 * Finds, among the ack elements of the XML body, the one with the highest last_s_basemsgid. It
 * keeps that id together with the from, type and last_vid attributes of the same element. Parsing
 * runs once from the constructor when the body is present.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class VerifyReadAckNotifyResponse extends BaseResponse {

    /**
     * Starts at 0, so an ack whose id is absent or not above 0 is never taken.
     */
    public long lastBaseMsgId;
    private long from;
    private int verType;
    private long lastVid;

    public VerifyReadAckNotifyResponse(BaseResponse base) {
        super(base);
        this.xml = base.getXml();
        if (this.xml != null) {
            this.create();
        }
    }

    private void create() {
        final XmlPullParser parser = Xml.newPullParser();
        final StringReader stringReader = new StringReader(this.xml);
        try {
            parser.setInput(stringReader);
            int eventType = parser.getEventType();
            do {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if (tag.equals("ack")) {
                            long tempLastBaseMsgId = getLongAttr(parser, "last_s_basemsgid");
                            // Only a strictly larger id replaces the kept ack: ids 5 then 3 keep
                            // the first, and 5 then 5 also keep the first.
                            if (this.lastBaseMsgId < tempLastBaseMsgId) {
                                this.lastBaseMsgId = tempLastBaseMsgId;
                                from = getLongAttr(parser, "from");
                                verType = getIntAttr(parser, "type");
                                lastVid = getLongAttr(parser, "last_vid");
                            }
                        }
                        break;
                }

                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (final Exception e) {
            // Any exception is logged and stops parsing; the best ack seen so far stays.
            LogUtil.e("VerifyReadAckNotifyResponse", "", e);
            return;
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }

}
