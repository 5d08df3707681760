/*
 * Collects the conversations named in a delete notification. The constructor keeps the sender id
 * and the XML. create() then turns each "contact_delete" tag into a Conversation, setting chat
 * type, chat id and latest base message id only for attributes that are present and not blank.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.Conversation;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConvDeleteNotifyResponse extends BaseResponse {

    /**
     * Read from the response's "from" value; it is only stored here.
     */
    private final long from;

    /**
     * One entry per "contact_delete" tag in document order; it stays empty if xml is null.
     */
    public final List<Conversation> conversations = new ArrayList<>();

    public ConvDeleteNotifyResponse(BaseResponse response) {
        super(response);
        this.xml = response.getXml();
        from = response.getLong("from");

        if (xml != null) {
            create();
        }
    }

    private void create() {
        LogUtil.I("ConvDeleteNotifyResponse", "create:: this.xml->" + xml);
        XmlPullParser parser = Xml.newPullParser();
        StringReader xmlReader = new StringReader(xml);

        try {
            parser.setInput(xmlReader);
            int eventType = parser.getEventType();
            Conversation conversation;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("contact_delete".equals(parser.getName())) {
                            conversation = new Conversation();

                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_type"))) {
                                conversation.setChatType(getIntAttr(parser, "chat_type"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                conversation.setChatId(getLongAttr(parser, "chat_id"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "contact_latest_s_basemsgid"))) {
                                conversation.setLatestBaseMsgId(getLongAttr(parser, "contact_latest_s_basemsgid"));
                            }
                            // Added even when none of the three attributes is set, so such an
                            // entry carries only Conversation's defaults.
                            conversations.add(conversation);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("ConvDeleteNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(xmlReader);
        }
    }

}
