/*
 * Parses an app center notification XML into a list of ChatBase entries, one per notify tag in
 * document order. Each entry stores the appid attribute in sendTime, last_update in lastUpdate and
 * extend_info in groupContactKey. The list starts empty at construction and is filled only when
 * XML is present. Parser and IO errors are logged, and entries read before the error stay in the
 * list.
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

public class AppCenterNotifyResponse extends BaseResponse {
    public final List<ChatBase> notifyList = new ArrayList<ChatBase>();
    private final boolean enabled = true;

    public AppCenterNotifyResponse(final BaseResponse response) {
        super(response);
        setLogId(response.getLogId());
        xml = response.getXml();
        if (xml != null) {
            create();
        }
    }

    private void create() {

        final XmlPullParser parser = Xml.newPullParser();
        final StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
                .next()) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("notify".equals(parser.getName())) {
                            ChatBase notify = new ChatBase();
                            notify.sendTime = getLongAttr(parser, "appid");
                            notify.lastUpdate = getLongAttr(parser, "last_update");
                            notify.groupContactKey = getAttrNonBlank(parser, "extend_info");
                            // Duplicates are not merged; every notify tag appends a new entry.
                            notifyList.add(notify);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (XmlPullParserException | IOException ex) {
            LogUtil.e("AppCenterNotifyResponse", "", ex);
        } finally {
            // The reader is closed whether parsing succeeds or fails.
            IoUtils.closeQuietly(reader);
        }
    }

}
