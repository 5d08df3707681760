/*
 * Collects the imid of each member element in a reply to adding discussion-group members. The
 * constructor always creates memberIds, so the list is empty rather than null when the body is
 * null. create() then fills it in document order using a pull parser.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 增加讨论组成员回复.
 */
public class GroupAddMemberResponse extends BaseResponse {
    public final List<Long> memberIds;

    public GroupAddMemberResponse(BaseResponse resp) {
        super(resp);
        this.memberIds = new ArrayList<>();
        this.xml = resp.getXml();
        if (xml != null) {
            create();
        }
    }

    private void create() {

        XmlPullParser xmlPullParser = Xml.newPullParser();
        StringReader sr = new StringReader(xml);
        try {
            xmlPullParser.setInput(sr);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Every member tag is added, duplicates included; the value comes from
                        // getLongAttr.
                        if ("member".equals(xmlPullParser.getName())) {
                            long memberId = getLongAttr(xmlPullParser, "imid");
                            memberIds.add(memberId);
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }

        } catch (XmlPullParserException | IOException e) {
            // Parse or read errors are logged and leave the ids read before the failure.
            LogUtil.e("GroupAddMemberResponse", "", e);
        } finally {
            IoUtils.closeQuietly(sr);
        }

    }
}
