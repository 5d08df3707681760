/*
 * Turns the reply's XML into a list of MessageRef entries, one per ack element, each carrying a
 * type, a chat id and two message ids. The constructor copies the XML and parses only when it is
 * non-null, so otherwise acks stays an empty list.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.MessageRef;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactsGetLatestResponse extends BaseResponse {
    public List<MessageRef> acks = new ArrayList<>();

    /**
     * 此处接收到的是服务器传来的各类消息reference 数据，每个ack 对应一个MessageRef
     * @param other 服务器传来的response
     * */
    public ContactsGetLatestResponse(final BaseResponse other) {
        super(other);
        xml = other.getXml();

        if (xml != null) {
            create();
        }
    }

    private void create() {
        // Replaces the list made at field init, so each parse starts from an empty list instead of
        // appending to earlier entries.
        acks = new ArrayList<MessageRef>();

        XmlPullParser parser = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);
        try {
            parser.setInput(stringReader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Only ack start tags are read; any other element, including a parent
                        // wrapper, is passed over.
                        if ("ack".equals(parser.getName())) {
                            MessageRef ack = new MessageRef();
                            ack.type = getIntAttr(parser, "type");
                            ack.roomId = getLongAttr(parser, "chat_id");
                            ack.sessionId = getLongAttr(parser, "s_msgid2");
                            ack.msgId = getLongAttr(parser, "s_basemsgid");
                            acks.add(ack);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("ContactsGetLatestResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }

}
