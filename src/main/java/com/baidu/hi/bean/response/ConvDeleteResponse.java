/*
 * Collects the conversations listed as failed deletions in a response's XML body. The constructor
 * copies the base response's xml and, when it is non-null, runs parseDeleteList. That method walks
 * the document with a pull parser and appends one Conversation per failed_contact_delete element
 * to deletedContacts.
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

public class ConvDeleteResponse extends BaseResponse {
    private static final String TAG = "ConvDeleteResponse";

    /**
     * Filled only by parseDeleteList and never cleared, so calling that method again appends the
     * same entries a second time; stays empty when xml is null.
     */
    public final List<Conversation> deletedContacts = new ArrayList<>();

    public ConvDeleteResponse(BaseResponse baseResponse) {
        super(baseResponse);
        LogUtil.I(TAG, "ConvDeleteResponse::response" + baseResponse);
        xml = baseResponse.getXml();
        if (this.xml != null) {
            parseDeleteList();
        }
    }

    /**
     * 解析删除失败的会话：chat_type、chat_id、contact_latest_s_basemsgid
     */
    public void parseDeleteList() {
        LogUtil.I(TAG, "parseXML::clear fail xml->" + xml);
        XmlPullParser mXmlParser = Xml.newPullParser();
        StringReader mXmlStringReader = new StringReader(xml);
        try {
            mXmlParser.setInput(mXmlStringReader);
            // 获取触发的事件类型
            int type = mXmlParser.getEventType();

            // 当解析不到文档结束标签的时候
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        // Every matching element adds a Conversation, even one with no usable
                        // attributes; a blank or missing attribute just leaves that field at its
                        // default.
                        if ("failed_contact_delete".equals(mXmlParser.getName())) {
                            final Conversation conversation = new Conversation();
                            if (StringUtil.isNotBlank(mXmlParser.getAttributeValue(null, "chat_type"))) {
                                final int chatType = getIntAttr(mXmlParser, "chat_type");
                                conversation.setChatType(chatType);
                            }

                            if (StringUtil.isNotBlank(mXmlParser.getAttributeValue(null, "chat_id"))) {
                                final long chatId = getLongAttr(mXmlParser, "chat_id");
                                conversation.setChatId(chatId);
                            }

                            if (StringUtil.isNotBlank(mXmlParser.getAttributeValue(null,
                                                                                     "contact_latest_s_basemsgid"))) {
                                final long latestBaseMsgId = getLongAttr(mXmlParser, "contact_latest_s_basemsgid");
                                conversation.setLatestBaseMsgId(latestBaseMsgId);
                            }
                            deletedContacts.add(conversation);
                        }
                        break;
                    default:
                        break;
                }
                type = mXmlParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse or read error, the entries appended so far stay in deletedContacts and
            // the rest of the document is skipped.
            LogUtil.e(TAG, "", e);
            return;
        } finally {
            // Runs on both the normal and the error path, so the reader is closed whichever way
            // the loop ends.
            IoUtils.closeQuietly(mXmlStringReader);
        }
    }
}
