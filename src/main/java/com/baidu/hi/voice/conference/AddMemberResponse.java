/*
 * Holds the server's direct reply to an add-member request. The constructor reads scene
 * (defaulting to "default") and type from the header. It then hands the body to create, which
 * turns member tags into ConferenceMember objects carrying imid, version, phone, phone type and
 * state. Callers read the result through getMembers.
 */
package com.baidu.hi.voice.conference;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 服务器对添加成员消息的回复.
 */
public class AddMemberResponse extends BaseResponse {

    public final String scene;

    private final int confType;

    private List<ConferenceMember> members = null;

    public AddMemberResponse(BaseResponse baseResponse) {
        super(baseResponse);
        this.xml = baseResponse.getXml();

        final String getScene = baseResponse.getString("scene");
        // With no scene header the value is "default", matching the notification class.
        scene = getScene == null ? "default" : getScene;

        confType = baseResponse.getInt("type");
        if (xml != null) {
            create();
        }
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }

    /**
     * Members are parsed only for codes 281 and 467. For any other code, or with no body,
     * getMembers returns null, not an empty list. Name and lid are not read here, unlike in
     * AddMemberNotifyResponse.
     */
    private void create() {
        if (code == 281 || code == 467) {
            // The list is created only inside the code check, which is what leaves members null
            // for all other codes.
            members = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            StringReader reader = new StringReader(xml);
            try {
                parser.setInput(reader);
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if ("member".equals(parser.getName())) {
                                ConferenceMember member = new ConferenceMember();
                                member.imid = getLongAttr(parser, "imid");
                                member.version = parser.getAttributeValue(null, "version");
                                member.phoneNumber = parser.getAttributeValue(null, "phone");
                                // -1 is the fallback phone type when the attribute is absent.
                                member.phoneType = getIntAttrOr(parser, "phone_type", -1);

                                member.setState(getIntAttr(parser, "state"));
                                members.add(member);
                            }
                            // Any START_TAG other than member is ignored, so wrapper elements do
                            // not add entries.
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
            } catch(XmlPullParserException | IOException e) {
                LogUtil.e("MultiMediaAddMemberResponse", "", e);
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }
    }
}
