/*
 * Wraps the notification the server sends after members are added to a conference. The constructor
 * copies header values (message id, uid, type, id, cid, plat, sid, scene) from the base response.
 * When an XML body is present, create walks it once with a pull parser and fills an inviter, a
 * member list and a peer list from the inviter, member and peer tags. Scene falls back to
 * "default" when the header has none. When there is no body, inviter, members and peers all stay
 * null.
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
 * 向服务器发送加成员消息后，服务器下发的notification.
 */
public class AddMemberNotifyResponse extends BaseResponse {

    public final long baseMsgId;

    public final long uid;

    public final long id;

    public final long cid;

    public final int confType;

    private final String plat;

    public final String sessionId;

    public final String scene;

    public ConferenceMember inviter;

    /**
     * Stays null unless create runs, so callers must handle null as well as an empty list. The
     * same holds for peers.
     */
    public List<ConferenceMember> members = null;

    public List<ConferenceMember> peers;

    public AddMemberNotifyResponse(BaseResponse baseResponse) {
        super(baseResponse);
        this.xml = baseResponse.getXml();

        baseMsgId = baseResponse.getLong("s_basemsgid");
        uid = baseResponse.getLong("uid");
        confType = baseResponse.getInt("type");

        id = baseResponse.getLong("id");
        cid = baseResponse.getLong("cid");

        plat = baseResponse.getString("plat");
        sessionId = baseResponse.getString("sid");

        final String getScene = baseResponse.getString("scene");
        // A missing scene header becomes "default", the same value AddMemberRequest sends when it
        // is not a transfer.
        scene = getScene == null ? "default" : getScene;
        if (xml != null) {
            create();
        }
    }

    private void create() {
        // Both lists are created before parsing starts. If parsing fails partway, they keep every
        // entry read before the error.
        members = new ArrayList<>();
        peers = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if ("inviter".equals(parser.getName())) {
                            inviter = new ConferenceMember();
                            inviter.imid = getLongAttr(parser, "imid");
                            inviter.lid = parser.getAttributeValue(null, "lid");
                            inviter.nickname = parser.getAttributeValue(null, "name");
                            // -1 is passed as the fallback when phone_type is absent, so -1 means
                            // "no phone type given" rather than a real type.
                            inviter.phoneType = getIntAttrOr(parser, "phone_type", -1);
                            inviter.phoneNumber = parser.getAttributeValue(null, "phone");
                            // Only the inviter is given the header plat here. Member and peer
                            // objects built below leave plat untouched.
                            inviter.plat = plat;
                            inviter.version = parser.getAttributeValue(null, "version");
                        }

                        // The three tag checks are separate ifs, not else-ifs. Each START_TAG is
                        // tested against all three names, and at most one of them can match.
                        if ("member".equals(parser.getName())) {
                            ConferenceMember member = new ConferenceMember();
                            member.imid = getLongAttr(parser, "imid");
                            member.lid = parser.getAttributeValue(null, "lid");
                            member.nickname = parser.getAttributeValue(null, "name");
                            member.setState(getIntAttr(parser, "state"));
                            member.phoneType = getIntAttrOr(parser, "phone_type", -1);
                            member.phoneNumber = parser.getAttributeValue(null, "phone");
                            member.version = parser.getAttributeValue(null, "version");
                            members.add(member);
                        }

                        if ("peer".equals(parser.getName())) {
                            ConferenceMember member = new ConferenceMember();
                            member.imid = getLongAttr(parser, "imid");
                            member.lid = parser.getAttributeValue(null, "lid");
                            member.nickname = parser.getAttributeValue(null, "name");
                            // State is read from the attribute through setState, the same way as
                            // for members. The inviter branch never sets a state.
                            member.setState(getIntAttr(parser, "state"));
                            member.phoneType = getIntAttrOr(parser, "phone_type", -1);

                            member.phoneNumber = parser.getAttributeValue(null, "phone");
                            member.version = parser.getAttributeValue(null, "version");

                            // 对于邀请人外的其他成员
                            if (inviter == null || member.imid != inviter.imid) {
                                peers.add(member);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The parser advances one event at a time. Tags other than the three above, and
                // all non-start events, are skipped until END_DOCUMENT.
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("MultimediaAddMemberNotify", "", e);
        } finally {
            // The reader is closed on both the success and the error path.
            IoUtils.closeQuietly(reader);
        }
    }
}
