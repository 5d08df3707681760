/*
 * Reads a group's message-receiving scheme and the group id from the msg_scheme element of the XML
 * body, parsed once in the constructor. When the body is null or has no msg_scheme element, both
 * fields stay 0.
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
 * 群接收/屏蔽消息设置回复包
 */
public class TopicGetMsgSchemeResponse extends BaseResponse {

    /**
     * 群id
     */
    public long topicId;

    /**
     * 群接消息的设置方案
     */
    public int scheme;

    /**
     * 构造函数
     *
     * @param resp BaseResponse
     */
    public TopicGetMsgSchemeResponse(final BaseResponse resp) {
        super(resp);
        xml = resp.getXml();
        if (xml != null) {
            create();
        }
    }

    @SuppressWarnings(value = "DuplicateBranchesInSwitch")
    private void create() {
        XmlPullParser xpp = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            xpp.setInput(reader);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("msg_scheme".equals(xpp.getName())) {
                            // 1 is passed as the fallback for scheme. It applies only when a
                            // msg_scheme element is present without a scheme attribute. With no
                            // msg_scheme element at all, scheme stays 0.
                            scheme = getIntAttrOr(xpp, "scheme", 1);
                            topicId = getLongAttr(xpp, "topic_id");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("TopicGetMsgSchemeResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
