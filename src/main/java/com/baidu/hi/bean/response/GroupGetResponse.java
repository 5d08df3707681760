/*
 * Reads group or discussion-group details from a find_group reply into a Group. The constructor
 * copies the XML body, and when it is non-null, create() makes a fresh Group and fills it from the
 * find_group tag's attributes using the pull parser. group stays null for a null body, and a parse
 * or read error leaves whatever fields were already set.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.Group;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

    /**
     * 取得群/讨论组资料回复.
     */

public class GroupGetResponse extends BaseResponse {
    /**
     * Null when the reply had no XML body; a body without a find_group tag gives a Group with
     * default field values.
     */
    public Group group;

    public GroupGetResponse(BaseResponse resp) {
        super(resp);
        this.xml = resp.getXml();
        if (xml != null) {
            create();
        }
    }

    private void create() {
        group = new Group();
        XmlPullParser xmlPullParser = Xml.newPullParser();
        StringReader sr = new StringReader(xml);
        try {
            xmlPullParser.setInput(sr);
            int eventType = xmlPullParser.getEventType();
            // The loop continues after find_group, so a second such tag would overwrite the values
            // from the first.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("find_group".equals(xmlPullParser.getName())) {
                            // Numeric attributes go through getLongAttr or getIntAttr, while text
                            // attributes are read raw and are null when absent.
                            group.gid = getLongAttr(xmlPullParser, "gid");
                            group.groupName = xmlPullParser.getAttributeValue(null, "name");
                            group.ownerId = getLongAttr(xmlPullParser, "owner");
                            group.bulletin = xmlPullParser.getAttributeValue(null, "bulletin");
                            group.desc = xmlPullParser.getAttributeValue(null, "desc");
                            group.friendlyLevel = getIntAttr(xmlPullParser, "friendly_level");
                            group.tag = xmlPullParser.getAttributeValue(null, "tag");
                            group.class1 = getIntAttr(xmlPullParser, "class1");
                            group.class2 = getIntAttr(xmlPullParser, "class2");
                            group.ban = getIntAttr(xmlPullParser, "ban");
                            group.head = xmlPullParser.getAttributeValue(null, "head");
                            group.head = xmlPullParser.getAttributeValue(null, "head");
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }

        } catch (XmlPullParserException | IOException e) {
            // Only XmlPullParserException and IOException are caught here; the reader is closed in
            // every case.
            LogUtil.e("GroupGetResponse", "", e);
        } finally {
            IoUtils.closeQuietly(sr);
        }

    }
}
