/*
 * Turns a member-list reply into ConferenceMember objects. The constructor copies header values on
 * code 200, then create() walks the XML body with a pull parser, building one member per <member>
 * element and remembering the creator. Callers read the results through getMembers and
 * getCreatorMember after construction. Both stay null when the body is absent or the code is not
 * 200.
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
 * 获取群成员信息回复
 */
public class GetMemberResponse extends BaseResponse {

    public long timestamp;

    private long cid;

    private int status;

    /**
     * Stays null unless create() runs on a 200 reply with a body. On a parse error it keeps the
     * members added before the failure.
     */
    private List<ConferenceMember> members = null;

    /**
     * If several members carry creator="1", the last one wins; it stays null when none does.
     */
    private ConferenceMember creatorMember;

    public GetMemberResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        // Header fields are read only on success; otherwise timestamp, cid and status remain 0.
        if (code == 200) {
            timestamp = response.getLong("timestamp");
            cid = response.getLong("cid");
            status = response.getInt("status");
        }
        if (xml != null) {
            create();
        }
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }

    public ConferenceMember getCreatorMember() {
        return creatorMember;
    }

    private void create() {
        if (code == 200) {
            members = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            StringReader stringReader = new StringReader(xml);
            try {
                parser.setInput(stringReader);
                int event = parser.getEventType();
                // Only START_TAG events are handled; text and end tags fall to default and the
                // loop just advances.
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            if ("member".equals(tag)) {
                                ConferenceMember member = new ConferenceMember();
                                member.imid = getLongAttr(parser, "imid");
                                member.lid = parser.getAttributeValue(null, "lid");
                                member.nickname = parser.getAttributeValue(null, "name");
                                member.setStatus(getIntAttr(parser, "status"));
                                member.scene = parser.getAttributeValue(null, "scene");
                                // phone_type falls back to -1 when absent, while status, mute and
                                // creator go through getIntAttr with no fallback passed in.
                                member.phoneType = getIntAttrOr(parser, "phone_type", -1);
                                member.phoneNumber = parser.getAttributeValue(null, "phone");
                                member.version = parser.getAttributeValue(null, "version");
                                member.setMute(getIntAttr(parser, "mute"));
                                members.add(member);
                                if (1 == getIntAttr(parser, "creator")) {
                                    creatorMember = member;
                                }
                                // 状态为1时，根据取消加入或离线标记改写状态
                                if (1 == member.getStatus() && 1 == getIntAttr(parser, "cancel_add")) {
                                    member.setStatus(1000);
                                }
                                if (1 == member.getStatus() && 1 == getIntAttr(parser, "offline")) {
                                    member.setStatus(100);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                LogUtil.e("MultimediaGetMemberResponse", "", e);
            } finally {
                // The reader is closed whether parsing finishes or throws.
                IoUtils.closeQuietly(stringReader);
            }
        }
    }
}
