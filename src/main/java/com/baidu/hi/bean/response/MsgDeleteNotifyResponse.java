/*
 * Turns a delete notification into ChatInformation records, one per delete element, and keeps the
 * source response's from value. Each record gets its message type first. The chat id is then
 * routed to oppositeOwner, oppositeUid or to, depending on that type, and the two message ids are
 * copied when present.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MsgDeleteNotifyResponse extends BaseResponse {
    public final List<ChatInformation> deletes = new ArrayList<>();
    private final long from;

    public MsgDeleteNotifyResponse(final BaseResponse other) {
        super(other);
        xml = other.getXml();
        from = other.getLong("from");

        // With null XML the list stays empty.
        if (xml != null) {
            create();
        }
    }

    private void create() {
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
                        if ("delete".equals(parser.getName())) {
                            ChatInformation chatInformation = new ChatInformation();
                            // The type is read before chat_id, because the routing below calls the
                            // type checks on this same object.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "type"))) {
                                chatInformation.msgType = getIntAttr(parser, "type");
                            }

                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                // A blank chat_id leaves all three target fields at their
                                // defaults. For example, a group or topic type stores chat_id 42
                                // in oppositeOwner, a type passing isTextMsg or isMsgTypeFour
                                // stores it in oppositeUid, and anything else stores it in to.
                                if (chatInformation.isGroupOrTopic()) {
                                    chatInformation.oppositeOwner = getLongAttr(parser, "chat_id");
                                } else if (chatInformation.isTextMsg() || chatInformation.isMsgTypeFour()) {
                                    chatInformation.oppositeUid = getLongAttr(parser, "chat_id");
                                } else {
                                    chatInformation.to = getLongAttr(parser, "chat_id");
                                }
                            }

                            // Blank ids are skipped rather than parsed, so a record may carry only
                            // some of the keys. Every delete element is added, even when all its
                            // attributes are blank.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_msgid2"))) {
                                chatInformation.msgKey2 = getLongAttr(parser, "s_msgid2");
                            }

                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_basemsgid"))) {
                                chatInformation.msgKeyOne = getLongAttr(parser, "s_basemsgid");
                            }

                            deletes.add(chatInformation);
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
            LogUtil.e("MsgDeleteNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }

}
