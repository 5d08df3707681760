/*
 * Reads the server's answer to a create command. The constructor copies the header values (type,
 * id, cid, sid, relay_id, phase) into final fields. When the reply carries an XML body, create()
 * pulls each member element into a list of ConferenceMember.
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
 * 服务器对创建会议消息的回复: the conference type, cid, session id, relay id and phase from the
 * header, and the member_set of the body.
 */
public class CreateConferenceResponse extends BaseResponse {

    public final int confType;

    public final long id;

    public final long cid;

    public final String sessionId;

    public final int relayId;

    public final int phase;

    private List<ConferenceMember> members = null;

    public CreateConferenceResponse(BaseResponse baseResponse) {
        super(baseResponse);
        // Must be set before create() runs, because create() parses this.xml.
        this.xml = baseResponse.getXml();

        confType = baseResponse.getInt("type");
        id = baseResponse.getLong("id");
        cid = baseResponse.getLong("cid");
        sessionId = baseResponse.getString("sid");
        relayId = baseResponse.getInt("relay_id");
        phase = baseResponse.getInt("phase");
        // Without a body, members stays null. That is how getMembers tells "no body" apart from "a
        // body with no members", which gives an empty list.
        if (xml != null) {
            create();
        }
    }

    /**
     * The members of the body; null when the reply has no body.
     */
    public List<ConferenceMember> getMembers() {
        return members;
    }

    private void create() {
        members = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // Only member start tags are read; member_set and any other element are passed
                // over.
                if (event == XmlPullParser.START_TAG && "member".equals(parser.getName())) {
                    ConferenceMember member = new ConferenceMember();
                    member.imid = getLongAttr(parser, "imid");
                    member.lid = parser.getAttributeValue(null, "lid");
                    member.nickname = parser.getAttributeValue(null, "name");
                    member.version = parser.getAttributeValue(null, "version");
                    member.phoneNumber = parser.getAttributeValue(null, "phone");
                    // -1 is given as the default, the same value ConferenceMember uses for a
                    // member not reached by phone, so isPhoneMember stays false when the attribute
                    // is missing.
                    member.phoneType = getIntAttrOr(parser, "phone_type", -1);
                    // The state attribute sets the leg state that isRinging checks (1 means
                    // ringing).
                    member.setState(getIntAttr(parser, "state"));
                    members.add(member);
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("MultimediaCreateConferenceResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
