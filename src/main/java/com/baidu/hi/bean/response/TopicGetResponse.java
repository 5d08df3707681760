/*
 * Reads one group's basic info from the topic element of the XML body, and then takes the
 * member-data timestamp from the source response. Both steps run only when the body is present and
 * the inherited code is 200. Otherwise every field keeps its default: 0, null, or 0 for
 * innerTopic.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 群信息回复包
 */
public class TopicGetResponse extends BaseResponse {

    public long topicId;
    public int isAutoName;
    public String topicName;
    public long ownerId;
    public String head;
    /**
     * Starts at 0 and is overwritten by the inner_topic attribute when a topic element is parsed.
     */
    public int innerTopic = 0;//是否是内部群
    /**
     * 拉群成员数据时间戳.
     */
    public int timestamp;

    public TopicGetResponse(final BaseResponse resp) {
        super(resp);
        xml = resp.getXml();
        if (xml != null && code == 200) {
            create();
            // Assigned after create and only on the success path, so a failed response leaves it
            // 0.
            timestamp = resp.getInt("timestamp");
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
                        // If several topic elements appear, each one overwrites the fields, so the
                        // last one wins.
                        if ("topic".equals(xpp.getName())) {
                            topicId = getLongAttr(xpp, "topic_id");
                            isAutoName = getIntAttr(xpp,"is_auto_name");
                            topicName = xpp.getAttributeValue(null, "name");
                            ownerId = getLongAttr(xpp,"owner");
                            head = xpp.getAttributeValue(null, "head");
                            innerTopic = getIntAttr(xpp,"inner_topic");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            LogUtil.e("TopicGetResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

}
