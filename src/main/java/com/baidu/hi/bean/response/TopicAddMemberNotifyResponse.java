/*
 * Parses a push about members added to a topic. The constructor reads the base message id and the
 * notify type from response fields, then scans the XML. The "add_member_notify" tag fills the
 * topic and manager fields, and each "member" tag adds a TopicMember stamped with the topicId
 * known at that moment. Members therefore carry the right topic id only when their tags come after
 * the notify tag.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class TopicAddMemberNotifyResponse extends BaseResponse {
    /**
     * Created empty before parsing, so it is never null, even when there is no XML.
     */
    public final List<TopicMember> list;

    public final int notifyType;
    public final long msgKeyOne;

    //topic
    public long topicId;
    public String topicName;
    public long managerUid;
    public String managerLid;
    public String managerName;
    private int innerTopic = 0;

    public TopicAddMemberNotifyResponse(BaseResponse response) {
        super(response);
        list = new ArrayList<>();
        xml = response.getXml();
        msgKeyOne = response.getLong("s_basemsgid");
        notifyType = response.getInt("type");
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
                        if ("add_member_notify".equals(xpp.getName())) {
                            topicId = getLongAttr(xpp, "topic_id");
                            managerUid = getLongAttr(xpp, "manager");
                            managerLid = xpp.getAttributeValue("", "manager_lid");
                            managerName = xpp.getAttributeValue(null, "manager_name");
                            topicName = xpp.getAttributeValue(null, "topic_name");
                            innerTopic = getIntAttr(xpp, "inner_topic");
                        }
                        if ("member".equals(xpp.getName())) {
                            TopicMember member = new TopicMember();
                            // This is the topicId from the latest add_member_notify tag, or 0 if
                            // none has been seen yet.
                            member.topicId = topicId;
                            // The same parsed id is written into both imid and friendId.
                            member.imid = member.friendId = getLongAttr(xpp, "imid");
                            member.loginId = xpp.getAttributeValue(null, "lid");
                            member.moniker = xpp.getAttributeValue(null, "name");
                            // 1 is passed as the fallback argument for topic_abi.
                            member.topicAbility = getIntAttrOr(xpp, "topic_abi", 1);
                            list.add(member);
                        }
                        break;
                    default:
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            LogUtil.e("TopicAddTopicNotifyResponse", "", e);
        } finally {
            com.baidu.hi.utils.IoUtils.closeQuietly(sr);
        }
    }
}
