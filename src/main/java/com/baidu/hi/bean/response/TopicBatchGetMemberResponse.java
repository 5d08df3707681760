/*
 * Parses a batch reply of topics and their member ids. Each "topic" tag becomes one Topic appended
 * in document order. Its members attribute is a comma-separated id list: for example "101,202"
 * adds 101 and then 202 to memberIds.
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
 * 批量获得讨论组成员
 */
public class TopicBatchGetMemberResponse extends BaseResponse {
    /**
     * Final and created empty, so it stays non-null even when there is no XML.
     */
    public final List<Topic> topics = new ArrayList<>();

    public TopicBatchGetMemberResponse(BaseResponse response) {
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
                                // The timestamp attribute is stored in topicType as an int; a
                                // blank or missing attribute leaves the default.
                                topic.topicType = Integer.valueOf(timestamp);
                            }
                            topic.tid = getLongAttr(xpp, "topic_id");
                            // The count attribute is stored in notifyFlag.
                            topic.notifyFlag = getIntAttr(xpp, "count");
                            // 成员

                            String membersStr = xpp.getAttributeValue(null, "members");
                            if (StringUtil.isNotBlank(membersStr)) {
                                // The split does not trim, so "101, 202" yields " 202", which
                                // Long.valueOf rejects with NumberFormatException.
                                String[] membersArray = membersStr.split(",");
                                for (String memberStr : membersArray) {
                                    long memberId = Long.valueOf(memberStr);
                                    topic.memberIds.add(memberId);
                                }
                            }
                            // The topic is added only after all of its member ids parse, so a
                            // failure partway through drops that topic.
                            topics.add(topic);
                        }
                        break;
                    default:
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("TopicBatchGetMemberResponse", "", e);
        } finally {
            com.baidu.hi.utils.IoUtils.closeQuietly(sr);
        }
    }
}
