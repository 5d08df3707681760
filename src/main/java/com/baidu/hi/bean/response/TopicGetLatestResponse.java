/*
 * Turns the XML body into a list of Topic objects, one for each topic element, parsed once in the
 * constructor. The list is created at declaration, so it is empty rather than null when the body
 * is null or has no topic elements. On a parse error, the topics added before the error stay in
 * the list.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.Topic;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 群基本信息
 */
public class TopicGetLatestResponse extends BaseResponse {

    /**
     * 保存群对象
     */
    public final List<Topic> topics = new ArrayList<>();

    /**
     * 构造函数
     * @param resp BaseResponse
     */
    public TopicGetLatestResponse(final BaseResponse resp) {
        super(resp);
        xml = resp.getXml();
        if (xml != null) {
            create();
        }
    }

    @SuppressWarnings("DuplicateBranchesInSwitch")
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
                            final Topic topic = new Topic();
                            topic.tid = getLongAttr(xpp, "topic_id");

                            final String name = xpp.getAttributeValue(null, "name");
                            final int isAutoName = getIntAttr(xpp,"is_auto_name");
                            // The single name attribute goes to name when is_auto_name is 1 and to
                            // customName otherwise, so only one of the two is set. For example,
                            // is_auto_name="0" with name="X" gives customName "X" and leaves name
                            // unset.
                            if (isAutoName == 1) {
                                topic.name = name;
                            } else {
                                topic.customName = name;
                            }

                            final String head = xpp.getAttributeValue(null, "head");
                            // A blank or missing head leaves topic.head as Topic initialises it.
                            if (StringUtil.isNotBlank(head)) {
                                topic.head = head;
                            }
                            topic.ownerId = getLongAttr(xpp, "owner");
                            final String result = xpp.getAttributeValue(null, "last_active_time");
                            // A missing or blank last_active_time gives 0, so lastActive is never
                            // left unset.
                            if (StringUtil.isNotBlank(result)) {
                                topic.lastActive = Long.valueOf(result);
                            } else {
                                topic.lastActive = 0L;
                            }

                            // Each topic element adds one entry in document order, with no check
                            // for duplicate topic ids.
                            topics.add(topic);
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
            LogUtil.e("TopicBatchGetResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
