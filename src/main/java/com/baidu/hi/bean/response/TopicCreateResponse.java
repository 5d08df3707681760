/*
 * Result of creating a topic. The id and name come from response fields. When code is 281 or 283,
 * the XML body is also parsed into member entries holding an id and a login id.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class TopicCreateResponse extends BaseResponse {

    public final long topicId;
    public final String topicName;

    /**
     * An empty default, so the list is non-null for every other code.
     */
    public List<TopicMember> members = new ArrayList<>();

    public TopicCreateResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        topicId = response.getLong("topic_id");
        topicName = response.getString("topic_name");
        if (xml != null) {
            create();
        }
    }

    private void create() {
        // For any other code the XML body is ignored.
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
            } catch (Exception e) {
                LogUtil.e("TopicCreateResponse", "", e);
            } finally {
                com.baidu.hi.utils.IoUtils.closeQuietly(sr);
            }
        }
    }
}
