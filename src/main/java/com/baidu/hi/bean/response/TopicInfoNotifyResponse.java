/*
 * Parses a topic-information push. The constructor reads the notify type and base message id from
 * response fields, then scans the XML. The "topic" tag sets the topic id, owner, name and flags,
 * and each "member" tag becomes a TopicMember stamped with the current topicId. create() resets
 * topicId first, so a member tag that comes before any topic tag gets topicId 0.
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

public class TopicInfoNotifyResponse extends BaseResponse {

    /**
     * Created empty before parsing, so it is never null.
     */
    public final List<TopicMember> members;
    public final int notifyType;
    public final long msgKeyOne;

    public long topicId;
    private int reload;
    public long ownerUid;
    public String ownerLid;
    public String ownerName;
    public String topicName;
    public int isAutoName;
    public int innerTopic = 0;

    public TopicInfoNotifyResponse(BaseResponse response) {
        super(response);
        members = new ArrayList<>();
        xml = response.getXml();
        notifyType = response.getInt("type");
        msgKeyOne = response.getLong("s_basemsgid");
        if (xml != null) {
            create();
        }
    }

    private void create() {
        // Reset before parsing, so a topicId of 0 afterwards means no topic tag was seen.
        topicId = 0L;
        reload = 0;
        XmlPullParser xpp = Xml.newPullParser();
        StringReader sr = new StringReader(xml);
        try {
            xpp.setInput(sr);

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("topic".equals(xpp.getName())) {
                            topicId = getLongAttr(xpp, "topic_id");
                            reload = getIntAttr(xpp, "reload");
                            ownerUid = getLongAttr(xpp, "owner_uid");
                            ownerLid = xpp.getAttributeValue(null, "owner_lid");
                            ownerName = xpp.getAttributeValue(null, "owner_name");
                            topicName = xpp.getAttributeValue(null, "name");
                            // 0 is passed as the fallback argument for both is_auto_name and
                            // inner_topic.
                            isAutoName = getIntAttrOr(xpp, "is_auto_name", 0);
                            innerTopic = getIntAttrOr(xpp, "inner_topic", 0);
                        }
                        if ("member".equals(xpp.getName())) {
                            TopicMember member = new TopicMember();
                            // The same parsed id is written into both imid and friendId.
                            member.imid = member.friendId = getLongAttr(xpp, "imid");
                            member.loginId = xpp.getAttributeValue(null, "lid");
                            member.moniker = xpp.getAttributeValue(null, "name");
                            member.topicAbility = getIntAttrOr(xpp, "topic_abi", 1);
                            // Takes topicId as it stands at this tag, which is the latest topic
                            // tag seen.
                            member.topicId = topicId;
                            members.add(member);
                        }
                        break;
                    default:
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("TopicInfoNotifyResponse", "", e);
        } finally {
            com.baidu.hi.utils.IoUtils.closeQuietly(sr);
        }
    }
}
