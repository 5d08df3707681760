/*
 * Reads a group-join notification. The base message id and the notification type come from the
 * base response's named values, and the join details come from the join_notify element of the XML
 * body, which is parsed once in the constructor. When the body is null or has no join_notify
 * element, the detail fields stay at 0 or null.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 群成员加群通知回复包
 */
public class TopicAddTopicNotifyResponse extends BaseResponse {

    /**
     * 群id
     */
    public long topicId;

    /**
     * 群名称
     */
    public String topicName;

    /**
     * 操作者id
     */
    public long joinUid;

    /**
     * 操作者名称
     */
    public String joinName;

    /**
     * lid
     */
    public String joinLid;

    /**
     * 通知类型
     */
    public final int type;

    /**
     * 原消息体的msgid
     */
    public final long msgKeyOne;

    /**
     * 构造函数
     * @param resp BaseResponse
     */
    public TopicAddTopicNotifyResponse(final BaseResponse resp) {
        super(resp);
        xml = resp.getXml();
        // msgKeyOne and type are final, so they are read from the source response before parsing,
        // whether or not a body exists.
        msgKeyOne = resp.getLong("s_basemsgid");
        type = resp.getInt("type");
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
                        if ("join_notify".equals(xpp.getName())) {
                            topicId = getLongAttr(xpp, "topic_id");
                            joinUid = getLongAttr(xpp, "join_uid");
                            // getAttributeValue returns null for a missing attribute, so joinLid,
                            // joinName and topicName can be null.
                            joinLid = xpp.getAttributeValue(null, "join_lid");
                            joinName = xpp.getAttributeValue(null,"join_name");
                            topicName = xpp.getAttributeValue(null,"topic_name");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            LogUtil.e("TopicAddTopicNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
