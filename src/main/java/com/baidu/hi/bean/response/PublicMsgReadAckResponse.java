/*
 * Reads a read-ack push. The constructor copies uid, sender, recipient, base message id and chat
 * type from the base response. create() then turns an event element in the XML into an EAppEvent,
 * but only when the command pair is event/event_request. getEvent returns that event, or null if
 * the pair did not match or no event element was found.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.eapp.entity.EAppEvent;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class PublicMsgReadAckResponse extends BaseResponse {
    public final int chatType;
    private final long uid;
    private final long from;
    private final long toUid;
    private final long msgKeyOne;
    private EAppEvent event;

    public PublicMsgReadAckResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        uid = response.getLong("uid");
        from = response.getLong("from");
        toUid = response.getLong("to");
        msgKeyOne = response.getLong("s_basemsgid");
        chatType = response.getInt("type");
        if (xml != null) {
            create();
        }
    }

    /**
     * Each event start tag replaces the previous EAppEvent, so when there are several the last one
     * wins. Its timestamp comes from the response's s_basemsgid, not from the element. Any
     * exception is logged, and the reader is closed in finally.
     */
    private void create() {
        if ("event".equals(superCommand)
                && "event_request".equals(command)
                && !TextUtils.isEmpty(xml)) {
            XmlPullParser parser = Xml.newPullParser();
            StringReader reader = new StringReader(xml);
            try {
                parser.setInput(reader);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("event".equals(parser.getName())) {
                                event = new EAppEvent();
                                // Attribute values are passed straight through, so a missing
                                // attribute is set as null.
                                event.setKey(parser.getAttributeValue(null, "key"));
                                event.setSource(parser.getAttributeValue(null, "source"));
                                event.setType(parser.getAttributeValue(null, "type"));
                                event.setTimestamp(msgKeyOne);
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                LogUtil.e("PublicMsgReadAckNotify", "create error", e);
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }
    }

    public EAppEvent getEvent() {
        return event;
    }
}
