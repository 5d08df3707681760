/*
 * Parses a members query reply into a list of ConferenceInfo objects, one for each conf element,
 * each holding the peer and self entries nested inside it. Parsing runs once from the constructor
 * and only when the reply has XML and code 200; otherwise the list stays empty. While the
 * streaming parser walks the document, the inConf flag and the current members list are shared
 * across events and decide which conference a peer or self tag belongs to.
 */
package com.baidu.hi.voice.conference;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceInfo;
import com.baidu.hi.voice.entities.ConferenceMember;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MembersResponse extends BaseResponse {
    /**
     * True between a conf start tag and its end tag; peer and self tags outside that range are
     * ignored.
     */
    private boolean inConf = false;
    final List<ConferenceInfo> conferences = new ArrayList<ConferenceInfo>();

    public MembersResponse(BaseResponse r) {
        super(r);
        xml = r.getXml();
        if (xml != null)
            create();
    }

    private void create() {
        List<ConferenceMember> members = null;

        if (code == 200) {
            XmlPullParser parser = Xml.newPullParser();
            StringReader sr = new StringReader(xml);

            ConferenceInfo conference = null;

            try {
                parser.setInput(sr);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:

                            break;

                        case XmlPullParser.START_TAG:
                            // The break after a conf is built skips the peer and self checks for
                            // this same tag.
                            if ("conf".equals(parser.getName())) {
                                inConf = true;

                                conference = new ConferenceInfo();
                                conference.roomKey = getAttrNonBlank(parser, "sid");
                                conference.cid = getLongAttr(parser, "cid");
                                conference.confType =
                                        ConferenceCall.CallType.fromValue(getIntAttr(parser, "type"));
                                conference.id = getLongAttr(parser, "id");

                                // Status 1 maps to INCOMING, 2 maps to ACTIVE, and any other
                                // value, such as 0 or 3, maps to INVALID.
                                int status = getIntAttr(parser, "status");
                                if (status == 1) {
                                    conference.state = ConferenceCall.CallState.INCOMING;
                                } else if (status == 2) {
                                    conference.state = ConferenceCall.CallState.ACTIVE;
                                } else {
                                    conference.state = ConferenceCall.CallState.INVALID;
                                }

                                // The member list is attached to the conference before any child
                                // tags are read, so peers added below go straight into it.
                                members = new ArrayList<ConferenceMember>();
                                conference.members = members;
                                break;
                            }

                            if (inConf && "peer".equals(parser.getName()) && members != null) {
                                ConferenceMember peer = new ConferenceMember();
                                peer.plat = getAttrNonBlank(parser, "plat");
                                peer.imid = getLongAttr(parser, "id");
                                peer.lid = getAttrNonBlank(parser, "lid");
                                peer.nickname = getAttrNonBlank(parser, "name");
                                peer.setStatus(getIntAttr(parser, "status"));
                                peer.phoneType = getIntAttr(parser, "phone_type");
                                peer.phoneNumber = getAttrNonBlank(parser, "phone");
                                peer.version = getAttrNonBlank(parser, "version");
                                members.add(peer);
                                break;
                            }

                            // A self entry goes into the same members list as the peers, with only
                            // id, platform and status filled in.
                            if (inConf && "self".equals(parser.getName()) && members != null) {
                                ConferenceMember self = new ConferenceMember();
                                self.imid = getLongAttr(parser, "id");
                                self.plat = getAttrNonBlank(parser, "plat");
                                self.setStatus(getIntAttr(parser, "status"));

                                members.add(self);
                            }

                            break;

                        case XmlPullParser.END_TAG:
                            // A conference is added only on its end tag. One cut off by a parse
                            // error is dropped, while earlier complete ones are kept.
                            if ("conf".equals(parser.getName())) {
                                inConf = false;
                                conferences.add(conference);
                            }
                            break;

                        default:
                            break;
                    }

                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                // Parse and read errors are only logged, and the constructor still finishes with
                // whatever conferences were already completed.
                LogUtil.e("MultimediaQueryUsrConfResponse", "", e);
            } catch (IOException e) {
                LogUtil.e("MultimediaQueryUsrConfResponse", "", e);
            } finally {
                // The reader is closed quietly whether or not parsing failed.
                IoUtils.closeQuietly(sr);
            }
        }
    }
}
