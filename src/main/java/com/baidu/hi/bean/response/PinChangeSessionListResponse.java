/*
 * Builds a list of session entries from a response's XML payload. The constructor copies the XML
 * and code from the base response, then parseItems streams the XML once. It takes a list-wide
 * timestamp from the items element and builds one SessionItem per item element. Parse failures are
 * logged, and the entries read before the error are kept.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PinChangeSessionListResponse extends BaseResponse {
    private static final String TAG = "PinChangeSessionListRes";
    /**
     * Filled only by parseItems, in document order, and stays empty when the response has no XML.
     */
    public final List<SessionItem> list;
    /**
     * Taken from the items element and stays 0 when that element or its timestamp attribute is
     * absent.
     */
    public long timeStamp;

    public PinChangeSessionListResponse(BaseResponse response) {
        super(response);
        LogUtil.I(TAG, "PinChangeSessionListResponse::response" + response);
        xml = response.getXml();
        code = response.code;
        list = new ArrayList<>();
        if (xml != null) {
            parseItems();
        }
    }

    /**
     * Walks the pull-parser events up to END_DOCUMENT and reacts only to start tags; end tags and
     * text are passed over by the next() call at the bottom of the loop. The reader is closed in
     * finally whether or not parsing fails.
     */
    private void parseItems() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // A tag named items never matches the item check below, so the list-level
                        // timestamp and the per-item values cannot mix.
                        if ("items".equals(parser.getName()) && StringUtil.isNotBlank(parser.getAttributeValue(null, "timestamp"))) {
                            timeStamp = getLongAttr(parser, "timestamp");
                        }
                        if ("item".equals(parser.getName())) {
                            // Each attribute falls back to -1 when missing or blank, so an item
                            // carrying only chat_id="7" becomes (7, -1, -1).
                            long chatId = -1;
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                chatId = getLongAttr(parser, "chat_id");
                            }
                            int chatType = -1;
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_type"))) {
                                chatType = getIntAttr(parser, "chat_type");
                            }
                            long tStamp = -1;
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "timestamp"))) {
                                tStamp = getLongAttr(parser, "timestamp");
                            }
                            SessionItem item = new SessionItem(chatId, chatType, tStamp);
                            // Added even when none of its attributes were present.
                            list.add(item);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e(TAG, "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Plain value holder for one item element, where -1 in a field means the attribute was absent.
     */
    public static class SessionItem {
        public final long chatId;
        public final int chatType;
        final long timeStamp;

        SessionItem(long chatId, int chatType, long timeStamp) {
            this.chatId = chatId;
            this.chatType = chatType;
            this.timeStamp = timeStamp;
        }
    }
}
