/*
 * Parses the reply to a conference state query. Only when the code is 200 does it read uid from
 * the header and walk the XML body. In that body, each conf tag becomes a ConferenceInfo with a
 * cid, a room key taken from the sid attribute, and a call state mapped from the numeric status.
 * For any other code, conferences stays empty and uid keeps its default of 0.
 */
package com.baidu.hi.voice.conference;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceCall.CallState;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 请求服务查询会议状态的回应类.
 */
public class QueryConfStateResponse extends BaseResponse {

    /**
     * Initialized at declaration, so it is never null: it is empty when the code is not 200, when
     * there is no body, or when there are no conf tags.
     */
    public final List<ConferenceInfo> conferences = new ArrayList<>();

    public long uid;

    public QueryConfStateResponse(BaseResponse baseResponse) {
        super(baseResponse);
        this.xml = baseResponse.getXml();

        // uid is read only on success, so a failed reply leaves it at 0.
        if (code == 200) {
            uid = baseResponse.getLong("uid");
        }
        if (xml != null) {
            create();
        }
    }

    private void create() {
        if (code == 200) {
            XmlPullParser parser = Xml.newPullParser();
            StringReader reader = new StringReader(xml);
            try {
                parser.setInput(reader);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if ("conf".equals(parser.getName())) {
                                ConferenceInfo info = new ConferenceInfo();
                                info.cid = getLongAttr(parser, "cid");
                                // The room key comes from the sid attribute through the non-blank
                                // helper, not from a cid.
                                info.roomKey = getAttrNonBlank(parser, "sid");
                                int status = getIntAttr(parser, "status");
                                // Status mapping: 1 gives INCOMING, 2 gives ACTIVE, and any other
                                // value, for example 0 or 3, gives INVALID. Unknown statuses are
                                // still added to the list rather than dropped.
                                if (status == 1) {
                                    info.state = CallState.INCOMING;
                                } else if (status == 2) {
                                    info.state = CallState.ACTIVE;
                                } else {
                                    info.state = CallState.INVALID;
                                }
                                conferences.add(info);
                            }
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                LogUtil.e("MultimediaQueryConfStateResponse", "", e);
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }
    }

}
