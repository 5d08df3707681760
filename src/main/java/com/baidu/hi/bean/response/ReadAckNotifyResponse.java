/*
 * Collects read acknowledgements from a notification's XML. The constructor copies the log id and
 * XML from the wrapped response and, when XML is present, create turns each ack element into a
 * ChatBase appended to acks.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.ChatBase;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReadAckNotifyResponse extends BaseResponse {
    /**
     * Filled only by the constructor; stays empty when the XML is null or has no ack elements.
     */
    public final List<ChatBase> acks = new ArrayList<>();

    /**
     * ReadAckNotifyResponse
     * @param baseResponse base resp
     */
    public ReadAckNotifyResponse(BaseResponse baseResponse) {
        super(baseResponse);
        this.setLogId(baseResponse.getLogId());
        this.xml = baseResponse.getXml();
        if (xml != null) {
            create();
        }
    }

    /**
     * A parse error is logged and stops reading, and acks keeps the entries added before it.
     */
    private void create() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader stringReader = null;
        try {
            stringReader = new StringReader(xml);
            parser.setInput(stringReader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("ack".equals(parser.getName())) {
                            ChatBase chatBase = new ChatBase();
                            // Attributes land in ChatBase fields under other names: from goes to
                            // sendTime, and unread_count goes to groupContactTime.
                            chatBase.sendTime = getLongAttr(parser, "from");
                            chatBase.lastRead = getLongAttr(parser, "last_read");
                            chatBase.gid = getLongAttr(parser, "gid");
                            chatBase.groupContactTime = getIntAttr(parser, "unread_count");
                            chatBase.groupContactLastRead = getLongAttr(parser, "groupcontact_last_read");
                            chatBase.groupContactUnreadCount = getIntAttr(parser, "groupcontact_unread_count");
                            acks.add(chatBase);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("AppCenterReadAckNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }
}
