/*
 * Parses a batch reply that gives each topic a message scheme. Each "topic" tag yields a Topic
 * with only tid and scheme set, appended in document order.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.Topic;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 批量获取讨论组的消息方案
 */
public class TopicBatchGetMsgSchemeResponse extends BaseResponse {
    public final List<Topic> topics = new ArrayList<>();

    public TopicBatchGetMsgSchemeResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        if (xml != null) {
            create();
        }
    }

    private void create() {
        XmlPullParser xpp = Xml.newPullParser();
        StringReader sr = new StringReader(xml);
        try {
            xpp.setInput(sr);

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("topic".equals(xpp.getName())) {
                            Topic topic = new Topic();
                            // The id comes from the "id" attribute here, unlike the "topic_id"
                            // attribute read by the other topic replies.
                            topic.tid = getLongAttr(xpp, "id");
                            // 0 is passed as the fallback argument for scheme.
                            topic.scheme = getIntAttrOr(xpp, "scheme", 0);
                            topics.add(topic);
                        }
                        break;
                    default:
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("TopicBatchGetMsgSchemeResponse", "", e);
        } finally {
            com.baidu.hi.utils.IoUtils.closeQuietly(sr);
        }
    }
}
