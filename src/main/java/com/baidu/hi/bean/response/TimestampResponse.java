/*
 * Parses the XML body of a base response into six public timestamps, each taken from a named
 * attribute of a "timestamp" tag. Parsing runs once in the constructor. Attributes outside the
 * known set are ignored, and a missing attribute leaves its field at 0. toString dumps these
 * values together with the inherited header fields and the raw XML for logging.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimestampResponse extends BaseResponse {
    public long queryUserTime;
    public long friendTime;
    public long blockTime;
    public long teamTime;
    public long groupTime;
    public long topicTime;

    public TimestampResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        // The log id is copied explicitly, in addition to whatever super(response) takes over.
        setLogId(response.getLogId());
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
                        if ("timestamp".equals(xpp.getName())) {
                            // Attributes are walked by index, so their order in the tag does not
                            // matter; if several timestamp tags carry the same name, the last one
                            // parsed wins.
                            int count = xpp.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                String name = xpp.getAttributeName(i);
                                if ("user_query".equals(name)) {
                                    // A non-numeric value makes Long.valueOf throw
                                    // NumberFormatException, which is not one of the two types
                                    // caught below, so it propagates out of the constructor.
                                    queryUserTime = Long.valueOf(xpp.getAttributeValue(i));
                                } else if ("friend_get_friend".equals(name)) {
                                    friendTime = Long.valueOf(xpp.getAttributeValue(i));
                                } else if ("friend_get_block".equals(name)) {
                                    blockTime = Long.valueOf(xpp.getAttributeValue(i));
                                } else if ("friend_get_team".equals(name)) {
                                    teamTime = Long.valueOf(xpp.getAttributeValue(i));
                                } else if ("group_get_list".equals(name)) {
                                    groupTime = Long.valueOf(xpp.getAttributeValue(i));
                                } else if ("topic_get_list".equals(name)) {
                                    topicTime = Long.valueOf(xpp.getAttributeValue(i));
                                }
                            }
                        }
                        break;
                    default:
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("TimestampResponse", "", e);
        } finally {
            com.baidu.hi.utils.IoUtils.closeQuietly(sr);
        }
    }

    @Override
    public String toString() {
        // Labels such as "getTeamTime" are only text in the output; they name fields, not methods
        // called here.
        return "TimestampResponse [queryUserTime=" + queryUserTime + ", getTeamTime=" + teamTime
                + ", getBlockTime=" + blockTime + ", getFriendTime=" + friendTime + ", getGroupTime="
                + groupTime + ", getTopicTime=" + topicTime + "\n" + ", superCommand=" + superCommand
                + ", command=" + command + ", type=" + type + ", version=" + version + ", seq=" + seq
                + ", contentLength=" + contentLength + ", contentType=" + contentType + ", code=" + code + ", \nxml="
                + xml + "]";
    }
}
