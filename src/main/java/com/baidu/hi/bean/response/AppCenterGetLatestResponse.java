/*
 * Wraps a base response and turns its XML body into a list of ChatBase entries, one for each
 * appcenter element. The constructor copies the log id and the XML from the base response, and
 * only parses when that XML is non-null. Parsing walks the document with a pull parser and reads
 * each appcenter element's attributes into reused ChatBase fields. Any parse or I/O error is
 * logged, and the entries read before it stay in the list.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.ChatBase;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppCenterGetLatestResponse extends BaseResponse {

    /**
     * Filled only while the constructor runs; it stays empty when the response has no XML or the
     * first element is malformed.
     */
    public final List<ChatBase> appCenters = new ArrayList<>();

    public AppCenterGetLatestResponse(final BaseResponse response) {
        super(response);
        this.setLogId(response.getLogId());
        // create reads this field rather than a parameter, so the XML has to be assigned here
        // before create is called.
        this.xml = response.getXml();
        if (xml != null) {
            create();
        }
    }

    private void create() {
        XmlPullParser parser = Xml.newPullParser();
        final StringReader sr = new StringReader(xml);
        try {
 
            parser.setInput(sr);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Only appcenter start tags are used; every other tag and event is
                        // skipped, whatever its depth.
                        if ("appcenter".equals(parser.getName())) {
                            final ChatBase chatBase = new ChatBase();
                            // ChatBase fields are reused for these attributes: sendTime holds
                            // appid, groupContactTime holds unread_count and groupContactKey holds
                            // extend_info.
                            chatBase.sendTime = getLongAttr(parser, "appid");
                            chatBase.lastRead = getLongAttr(parser, "last_read");
                            chatBase.lastUpdate = getLongAttr(parser, "last_update");
                            chatBase.groupContactTime = getIntAttr(parser, "unread_count");
                            chatBase.groupContactKey = getAttrNonBlank(parser, "extend_info");
                            appCenters.add(chatBase);
                        }
                        break;

                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
        	LogUtil.e("AppCenterGetLatestResponse", "", e);
        } finally {
            // The reader is closed on every path, including after an exception.
            IoUtils.closeQuietly(sr);
        }
    }
}
