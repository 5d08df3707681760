/*
 * Result of pulling people into a topic. Error messages in two languages come from response
 * fields. The member list is parsed from the XML only when code is 281 or 283; otherwise it stays
 * the empty list set at construction.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 讨论组-将人拉入讨论组
 */
public class TopicAddTopicResponse extends BaseResponse {
    public final String errorMsg;
    public final String errorMsgEn;

    /**
     * Starts as an empty list so it is never null; create() replaces it with a fresh list before
     * parsing.
     */
    public List<TopicMember> members = new ArrayList<>();

    public TopicAddTopicResponse(BaseResponse response) {
        super(response);
        errorMsg = response.getString("error_msg");
        errorMsgEn = response.getString("error_msg_en");
        xml = response.getXml();
        if (xml != null) {
            create();
        }
    }

    private void create() {
        // For any other code the XML body is ignored entirely.
        if (code == 281 || code == 283) {// 这个返回值里面会带xml
            members = new ArrayList<>();
            XmlPullParser xpp = Xml.newPullParser();
            StringReader sr = new StringReader(xml);
            try {
                xpp.setInput(sr);

                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("member".equals(xpp.getName())) {
                                long imid = getLongAttr(xpp, "imid");
                                String loginId = xpp.getAttributeValue(null, "lid");

                                TopicMember topicMember = new TopicMember();
                                // The same parsed id is written into both imid and friendId.
                                topicMember.imid = topicMember.friendId = imid;
                                topicMember.loginId = loginId;
                                members.add(topicMember);
                            }
                            break;
                        default:
                    }
                    eventType = xpp.next();
                }
            } catch (XmlPullParserException | IOException e) {
                LogUtil.e("TopicAddTopicResponse", "", e);
            } finally {
                com.baidu.hi.utils.IoUtils.closeQuietly(sr);
            }
        }
    }
}
