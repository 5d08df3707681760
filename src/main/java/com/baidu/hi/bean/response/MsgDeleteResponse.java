/*
 * Reads a delete reply, counting every delete element and collecting those whose result marks a
 * failure into failedDeletes. Each element is decoded into a ChatInformation in the same order:
 * type first, then the chat id routed by type, then the two message ids when present.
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

public class MsgDeleteResponse extends BaseResponse {
    /**
     * This counts all delete elements, failed or not. For example, three elements with results
     * 200, 404 and none give deleteCount 3 and two failed entries.
     */
    public int deleteCount;
    public final List<ChatInformation> failedDeletes = new ArrayList<>();

    /**
     * 收到删除聊天消息的响应。
     * @param other 服务器传来的response数据。
     * */
    public MsgDeleteResponse(final BaseResponse other) {
        super(other);
        LogUtil.I("MESSAGE_DELETE", "MsgDeleteResponse::response" + other);
        xml = other.getXml();

        if (xml != null) {
            // This runs only for non-null XML. Because the method is public, each further call
            // adds to deleteCount and failedDeletes again rather than resetting them.
            parseDeleteResults();
        }

    }

    /**
     * 解析删除消息的失败列表
     */
    public void parseDeleteResults() {
        LogUtil.I("MESSAGE_DELETE", "删除失败的消息xml-> " + xml);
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
                            // -1 stands for a missing or blank result, which counts as a failure
                            // below.
                            int result = -1;

                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "result"))) {
                                result = getIntAttr(parser, "result");
                            }

                            // The type is set before chat_id so that the type checks in the
                            // routing branch see it.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "type"))) {
                                chatInformation.msgType = getIntAttr(parser, "type");
                            }

                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                // For example, chat_id 42 goes to oppositeOwner for a group or
                                // topic type, to oppositeUid when isTextMsg or isMsgTypeFour
                                // holds, and otherwise to to.
                                if (chatInformation.isGroupOrTopic()) {
                                    chatInformation.oppositeOwner = getLongAttr(parser, "chat_id");
                                } else if (chatInformation.isTextMsg() || chatInformation.isMsgTypeFour()) {
                                    chatInformation.oppositeUid = getLongAttr(parser, "chat_id");
                                } else {
                                    chatInformation.to = getLongAttr(parser, "chat_id");
                                }
                            }

                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_msgid2"))) {
                                chatInformation.msgKey2 = getLongAttr(parser, "s_msgid2");
                            }

                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_basemsgid"))) {
                                chatInformation.msgKeyOne = getLongAttr(parser, "s_basemsgid");
                            }

                            // Only 404, 400 or an absent result is treated as failed; any other
                            // value is counted but not listed.
                            if (result == 404
                                    || result == 400
                                    || result == -1) {
                                failedDeletes.add(chatInformation);
                            }

                            deleteCount++;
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
            LogUtil.e("MsgDeleteResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }

    }
}
