/*
 * Reads a group-management change. The topic id, message id and uid come from the base response's
 * named values, and the message-receiving scheme comes from the topic element of the XML body,
 * parsed once in the constructor. A positive new_version_scheme replaces scheme, so callers read a
 * single effective value.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 *  群管理变更信息
 */
public class TopicPersonalNotifyResponse extends BaseResponse {

    /**
     * 群 id
     */
    public final long topicId;

    /**
     * 协议中msgid
     */
    public final long msgKeyOne;

    /**
     * 群消息接收方案
     */
    public int scheme;

    /**
     * 新版本方案，大于 0 时覆盖 scheme
     */
    private int newVersionScheme;

    /**
     * uid
     */
    private final long uid;

    /**
     * 构造函数
     *
     * @param resp 基本返回包
     */
    public TopicPersonalNotifyResponse(final BaseResponse resp) {
        super(resp);
        xml = resp.getXml();
        topicId = resp.getLong("topic_id");
        msgKeyOne = resp.getLong("s_basemsgid");
        // Assigned before parsing because the final fields must be set whether or not a body
        // exists.
        uid = resp.getLong("uid");
        if (xml != null) {
            create();
        }
    }

    /**
     * create xml
     **/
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
                            scheme = getIntAttr(xpp, "scheme");
                            newVersionScheme = getIntAttr(xpp, "new_version_scheme");

                            // For example, scheme="2" with new_version_scheme="5" gives 5, while
                            // new_version_scheme="0" keeps 2.
                            if(newVersionScheme > 0) {
                                scheme = newVersionScheme;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            LogUtil.e("TopicPersonalNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
