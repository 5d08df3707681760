/*
 * Decodes a manage notification. Header values go into fields, and create() splits the body into
 * two lists: ManageEntity records from <member> elements and ConferenceMember records from <peer>
 * elements. The body is parsed without checking the reply code.
 */
package com.baidu.hi.voice.conference;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.ManageEntity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ManageNotify extends BaseResponse {

    public final long uid;

    public final int confType;

    public final long cid;

    public final String action;

    private final String sessionId;

    /**
     * Package-private and filled from <member> elements. Both lists are null when there is no body
     * and empty when the body has no matching tags.
     */
    List<ManageEntity> entities;

    public List<ConferenceMember> members;

    public ManageNotify(BaseResponse response) {
        super(response);
        xml = response.getXml();
        confType = response.getInt("type");
        cid = response.getLong("cid");
        sessionId = response.getString("sid");

        uid = response.getLong("uid");
        action = response.getString("action");

        if (xml != null) {
            create();
        }
    }

    private void create() {
        entities = new ArrayList<>();
        members = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);
        try {
            parser.setInput(stringReader);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // member and peer are separate branches, so each tag lands in at most one
                        // list.
                        if("member".equals(tag)){
                            ManageEntity conferenceMember = new ManageEntity();
                            conferenceMember.setCode(getIntAttr(parser,"code"));
                            conferenceMember.setStatus(getIntAttr(parser,"status"));
                            conferenceMember.setImid(getLongAttr(parser,"imid"));
                            conferenceMember.setVersion(parser.getAttributeValue(null,"version"));
                            // Here phone_type goes through getIntAttr, not the -1 fallback used
                            // for members in GetMemberResponse and JoinNotify.
                            conferenceMember.setPhoneType(getIntAttr(parser, "phone_type"));
                            conferenceMember.setPhone(parser.getAttributeValue(null,"phone"));
                            entities.add(conferenceMember);
                        } else if ("peer".equals(tag)) {
                            ConferenceMember member = new ConferenceMember();
                            member.imid = getLongAttr(parser, "imid");
                            String phone = getAttrNonBlank(parser,"phone");
                            // Phone number and type are set only for a non-empty phone attribute;
                            // otherwise the peer carries just its imid.
                            if (!TextUtils.isEmpty(phone)){
                                member.phoneNumber = phone;
                                member.phoneType = getIntAttr(parser, "phone_type");
                            }
                            members.add(member);
                        }
                        break;
                    default:
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("MultimediaManageNotify", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }
}
