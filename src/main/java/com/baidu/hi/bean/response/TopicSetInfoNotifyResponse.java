/*
 * Parses a notification that a member changed a group's info. The base message id comes from the
 * base response. The modifier's identity and the new group settings come from the topic element of
 * the XML body. waterMark and innerTopic start at -1 and fall back to -1 when their attributes are
 * absent, so -1 means not supplied in both cases.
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
public class TopicSetInfoNotifyResponse extends BaseResponse {
    /**
     * 修改者id
     */
    public long setUid;

    /**
     * 修改者lid
     */
    public String setLid;

    /**
     * 修改者name
     */
    public String setName;
    /**
     * 群id
     */
    public long topicId;

    /**
     * 群名称
     */
    public String topicName;

    /**
     * 群是否自动命名，1 自动命名，0 自定义
     */
    public int isAutoName;

    /**
     * watermark
     */
    public int waterMark = -1;

    /**
     * 群内外标志
     */
    public int innerTopic = -1;

    /**
     * 原始mid
     */
    public final long msgKeyOne;

    public TopicSetInfoNotifyResponse(final BaseResponse resp) {
        super(resp);
        xml = resp.getXml();
        // msgKeyOne is final, so it is read before parsing, whether or not a body exists.
        msgKeyOne = resp.getLong("s_basemsgid");
        if (xml != null) {
            create();
        }
    }

    /**
     * 解析处理
     */
    @SuppressWarnings(value = "DuplicateBranchesInSwitch")
    private void create() {
        // setUid stays 0 unless a topic element supplies set_uid.
        setUid = 0;
        XmlPullParser xpp = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            xpp.setInput(reader);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("topic".equals(xpp.getName())) {
                            setUid = getLongAttr(xpp, "set_uid");
                            setLid = xpp.getAttributeValue(null, "set_lid");
                            setName = xpp.getAttributeValue(null, "set_name");
                            topicName = xpp.getAttributeValue(null, "name");
                            topicId = getLongAttr(xpp, "topic_id");
                            // An absent is_auto_name falls back to 0, so the name is treated as
                            // custom.
                            isAutoName = getIntAttrOr(xpp,"is_auto_name",0);
                            // The -1 fallback matches the field initialiser, so a topic element
                            // without water_mark and a body without any topic element both leave
                            // -1.
                            waterMark = getIntAttrOr(xpp,"water_mark", -1);
                            innerTopic = getIntAttrOr(xpp,"inner_topic", -1);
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
            LogUtil.e("TopicSetInfoNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
