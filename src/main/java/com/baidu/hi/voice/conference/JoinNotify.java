/*
 * Decodes a join notification. Header values are copied into final fields, and when a body is
 * present create() scans it for a <member> element describing who joined. Unlike the reply
 * classes, the body is parsed whatever the reply code.
 */
package com.baidu.hi.voice.conference;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JoinNotify extends BaseResponse {

    public final long uid;

    public final long id;

    public final int confType;

    public final long cid;

    public final String plat;

    public final String scene;

    public final long baseMsgId;

    /**
     * Holds the last <member> element seen, or null when the body has none or is missing. Status
     * and mute are not read here, unlike in GetMemberResponse.
     */
    public ConferenceMember member;

    public JoinNotify(BaseResponse response) {
        super(response);
        xml = response.getXml();
        baseMsgId = response.getLong("s_basemsgid");
        uid = response.getLong("uid");
        confType = response.getInt("type");
        id = response.getLong("id");
        cid = response.getLong("cid");
        plat = response.getString("plat");
        String icon = response.getString("scene");
        // Only null falls back to "default"; an empty scene string is kept as is.
        scene = icon == null ? "default" : icon;
        if (xml != null) {
            create();
        }
    }

    private void create() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);
        try {
            parser.setInput(stringReader);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if ("member".equals(tag)) {
                            // Each <member> replaces the previous object, so with several elements
                            // only the final one survives.
                            member = new ConferenceMember();
                            member.imid = getLongAttr(parser,"imid");
                            member.lid = parser.getAttributeValue(null, "lid");
                            member.nickname = parser.getAttributeValue(null, "name");
                            // phone_type falls back to -1 when absent.
                            member.phoneType = getIntAttrOr(parser, "phone_type", -1);
                            member.phoneNumber = parser.getAttributeValue(null, "phone");
                            member.version = parser.getAttributeValue(null, "version");
                        }
                        break;
                    default:
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("MultimediaJoinNotify", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }
}
