/*
 * Parses batch topic information. Each "topic" tag becomes a Topic holding a timestamp, id, name,
 * head image and owner, appended in document order.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.Topic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 批量得到讨论组
 */
public class TopicBatchGetResponse extends BaseResponse {
    public final List<Topic> topics = new ArrayList<>();

    public TopicBatchGetResponse(BaseResponse response) {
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
                            String timestamp = xpp.getAttributeValue(null, "timestamp");
                            if (StringUtil.isNotBlank(timestamp)) {
                                // A blank timestamp leaves the default value; a non-numeric one
                                // throws NumberFormatException.
                                topic.timestamp = Integer.valueOf(timestamp);
                            }
                            topic.tid = getLongAttr(xpp, "topic_id");
                            String topicName = xpp.getAttributeValue(null, "name");
                            // The name is routed by is_auto_name. A value of 1 stores it in name
                            // and any other value stores it in customName, so each topic gets only
                            // one of the two.
                            boolean isAutoName = getIntAttr(xpp, "is_auto_name") == 1;
                            if (isAutoName) {
                                topic.name = topicName;
                            } else {
                                topic.customName = topicName;
                            }
                            String head = xpp.getAttributeValue(null, "head");
                            // A blank or missing head leaves the Topic's default value in place.
                            if (StringUtil.isNotBlank(head)) {
                                topic.head = head;
                            }
                            topic.ownerId = getLongAttr(xpp, "owner");
                            topics.add(topic);
                        }
                        break;
                    default:
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("TopicBatchGetResponse", "", e);
        } finally {
            com.baidu.hi.utils.IoUtils.closeQuietly(sr);
        }
    }
}
