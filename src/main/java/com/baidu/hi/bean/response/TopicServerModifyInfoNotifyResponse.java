/*
 * Parses a server-side change to a group's info. The topic element of the XML body supplies the
 * head, the name and the topic id, read once in the constructor. When the body is null or has no
 * topic element, topicId stays 0 and the strings stay null.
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
 * 群信息变更回复包
 */
public class TopicServerModifyInfoNotifyResponse extends BaseResponse {
    /**
     * 群id
     */
    public long topicId;

    /**
     * 群名称
     */
    public String topicName;

    /**
     * 群头像
     */
    public String head;

    /**
     * 构造函数
     * @param resp BaseResponse
     */
    public TopicServerModifyInfoNotifyResponse(final BaseResponse resp) {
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
                        if ("topic".equals(xpp.getName())) {
                            // getAttributeValue with a null namespace returns null when the
                            // attribute is absent, so head and topicName can be null.
                            head = xpp.getAttributeValue(null, "head");
                            topicName = xpp.getAttributeValue(null, "name");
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
            LogUtil.e("TopicServerModifyInfoNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
