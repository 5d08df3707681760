/*
 * Collects member imids from the member elements of the XML body. Parsing happens only when the
 * body is present and the inherited code is 200. Otherwise memberImids stays empty and timestamp
 * stays 0.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 群成员列表接口
 */
public class TopicGetMemberResponse extends BaseResponse {

    /**
     * 成员 imid 列表
     */
    public final List<Long> memberImids;

    /**
     * 拉群成员列表时间戳
     */
    public int timestamp;

    public TopicGetMemberResponse(final BaseResponse resp) {
        super(resp);
        // The list is created before the status check, so callers can iterate it even for failed
        // responses.
        memberImids = new ArrayList<>();
        xml = resp.getXml();
        // code is the status field inherited from BaseResponse.
        if (xml != null && code == 200 ) {
            create();
            // Read after parsing and only on the success path.
            timestamp = resp.getInt("timestamp");
        }
    }

    private void create() {
        XmlPullParser xpp = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            xpp.setInput(reader);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("member".equals(xpp.getName())) {
                            final long imid = getLongAttr(xpp, "imid");
                            // Each member element adds one entry in document order, so a repeated
                            // member appears twice.
                            memberImids.add(imid);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            LogUtil.e("TopicGetMemberResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
