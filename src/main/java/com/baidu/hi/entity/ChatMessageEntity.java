/*
 * Scans a message body's XML with a pull parser and builds a red-envelope card from the first
 * start tag that carries a money_id or id attribute, copying that tag's message, type, source and
 * sender attributes. Bad numbers become 0, a missing message becomes an empty string, and a parse
 * failure is logged and gives null.
 */
package com.baidu.hi.entity;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * The red-envelope (lucky money) card of a chat message, read from the attributes of the message
 * body's element that carries a money id.
 */
public class ChatMessageEntity {

    private static final String TAG = "ChatMessageEntity";

    /** packet type of a "like" envelope (LM_PACKET_TYPE.LIKE) */
    private static final int TYPE_LIKE = 3;

    public String id;

    public String message;

    public int type;

    public int source;

    public long senderUid;

    public long senderImid;

    public String senderName;

    public String senderHead;

    public String senderHeadUrl;

    public String senderHeaderMd5;

    /**
     * True only for type 3; type is 0 when the attribute was missing or not an integer.
     */
    public boolean isLikeLuckyMoney() {
        return type == TYPE_LIKE;
    }

    /**
     * Reads the card from a message body; null when the body holds none.
     */
    public static ChatMessageEntity parse(String msgBody) {
        return fromXml(msgBody);
    }

    /**
     * Reads the card from xml: the first element with a money_id (or id) attribute.
     */
    public static ChatMessageEntity fromXml(String xml) {
        // Null or empty input returns before any parser is created.
        if (xml == null || xml.length() == 0) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // money_id wins when a tag has both; the first tag with either one ends the
                    // scan, even if a later tag holds a money_id.
                    String moneyId = parser.getAttributeValue(null, "money_id");
                    if (moneyId == null) {
                        moneyId = parser.getAttributeValue(null, "id");
                    }
                    if (moneyId != null) {
                        ChatMessageEntity entity = new ChatMessageEntity();
                        entity.id = moneyId;
                        entity.message = valueOr(parser.getAttributeValue(null, "message"), "");
                        entity.type = intOr(parser.getAttributeValue(null, "type"));
                        entity.source = intOr(parser.getAttributeValue(null, "source"));
                        entity.senderUid = longOr(parser.getAttributeValue(null, "sender_uid"));
                        entity.senderImid = longOr(parser.getAttributeValue(null, "sender_imid"));
                        // Sender name and head fields stay null when absent, unlike message, which
                        // defaults to an empty string.
                        entity.senderName = parser.getAttributeValue(null, "sender_name");
                        entity.senderHead = parser.getAttributeValue(null, "sender_head");
                        entity.senderHeadUrl = parser.getAttributeValue(null, "sender_head_url");
                        entity.senderHeaderMd5 = parser.getAttributeValue(null, "sender_head_md5");
                        return entity;
                    }
                }
                // Advances to the next event; text and end tags are passed over without a look.
                event = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "parse lucky money card", e);
        }
        return null;
    }

    private static String valueOr(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    private static int intOr(String value) {
        try {
            // Trims first, so " 3 " gives 3, while "abc" or "3.5" gives 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long longOr(String value) {
        try {
            // An out-of-range value such as "99999999999999999999" also throws
            // NumberFormatException and gives 0.
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
