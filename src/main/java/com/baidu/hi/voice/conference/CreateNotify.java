/*
 * Reads the notify the server sends after a call is created. The constructor fills final fields
 * from the header values, among them the base message id from "s_basemsgid" and the ring flag from
 * "ring". When a body is present, create() walks it once, taking the inviter element as host and
 * adding each member element, with its state, to memberList.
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
 * 创建会议后服务器下发的notification: who created the call (uid and the inviter of the body),
 * the conference, whether it rings ("ring"), the mute-all flag and the member_set.
 */
public class CreateNotify extends BaseResponse {

    public final long baseMsgId;

    public final long uid;

    public final int confType;

    public final long id;

    public final long cid;

    public final String sessionId;

    public final int callEnabled;

    public final int muteAllFlag;

    public final String version;

    /**
     * Stays null when there is no body or no inviter element. If several inviter elements came,
     * the last one would win.
     */
    public ConferenceMember host;

    /**
     * Null when the notify has no body, and an empty list when the body has no member elements.
     */
    public List<ConferenceMember> memberList = null;

    public CreateNotify(BaseResponse baseResponse) {
        super(baseResponse);
        this.xml = baseResponse.getXml();

        baseMsgId = baseResponse.getLong("s_basemsgid");
        uid = baseResponse.getLong("uid");
        confType = baseResponse.getInt("type");
        id = baseResponse.getLong("id");
        cid = baseResponse.getLong("cid");
        sessionId = baseResponse.getString("sid");
        callEnabled = baseResponse.getInt("ring");
        muteAllFlag = baseResponse.getInt("mute");
        version = baseResponse.getString("version");
        if (xml != null) {
            create();
        }
    }

    private void create() {
        memberList = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("inviter".equals(parser.getName())) {
                        host = readMember(parser);
                    } else if ("member".equals(parser.getName())) {
                        ConferenceMember member = readMember(parser);
                        // Only members get a state here; the inviter's state is left at its
                        // default of 0.
                        member.setState(getIntAttr(parser, "state"));
                        memberList.add(member);
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("MultimediaCreateNotify", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    private ConferenceMember readMember(XmlPullParser parser) {
        ConferenceMember member = new ConferenceMember();
        member.imid = getLongAttr(parser, "imid");
        member.lid = parser.getAttributeValue(null, "lid");
        member.nickname = parser.getAttributeValue(null, "name");
        // -1 is given as the default for phone_type, the value ConferenceMember treats as not
        // reached by phone, so a missing attribute keeps isPhoneMember false.
        member.phoneType = getIntAttrOr(parser, "phone_type", -1);
        member.phoneNumber = parser.getAttributeValue(null, "phone");
        member.version = parser.getAttributeValue(null, "version");
        return member;
    }
}
