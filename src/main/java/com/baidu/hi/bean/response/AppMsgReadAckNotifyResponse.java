/*
 * Splits a raw packet into a header and a body at the first CRLF CRLF, reads the header into
 * fields and a name-to-value map, and decodes the body on demand as raw bytes or as cleaned XML
 * text. Subclasses get a parsed instance, copy its start-line fields through the protected
 * constructor, and pull the body and named headers from it. Header getters remove the entry they
 * read, so each name yields its value once per map, and copy gives an independent map. Typed
 * getters fall back to a default on absent or unparsable values.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the decoded XML body with a pull parser, reading the four attributes of each read_ack
 * element through getAttrNonBlank. The constructor copies the start-line fields first and parses
 * only when the body is present.
 */
public class AppMsgReadAckNotifyResponse extends BaseResponse {

    public AppMsgReadAckNotifyResponse(final BaseResponse base) {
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

            // The parser starts at START_DOCUMENT, so the do-while body runs once before any tag
            // is seen; the loop stops at END_DOCUMENT.
            int eventType = parser.getEventType();
            do {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("read_ack".equals(parser.getName())) {
                            String lastRecvId = getAttrNonBlank(parser, "last_recv_id");
                            String lastReadId = getAttrNonBlank(parser, "last_read_id");
                            String unreadCount = getAttrNonBlank(parser, "unread_count");
                            String appId = getAttrNonBlank(parser, "app_id");
                        }
                        break;
                }
                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (final XmlPullParserException e) {
            // A malformed document or a read failure is logged and ends parsing; the finally block
            // still closes the reader.
            LogUtil.e("AppMsgReadAckNotifyResponse", "", e);
            return;
        } catch (final IOException e) {
            LogUtil.e("AppMsgReadAckNotifyResponse", "", e);
            return;
        } finally {
            IoUtils.closeQuietly(stringReader);
        }

    }

}
