/*
 * Reads a ring notification. The message id, user, conference type, ids, reason, platform and sid
 * come from the response parameters, and an optional member element in the XML becomes member. For
 * the pstn platform, the English and Chinese display strings are also read; for other platforms
 * they stay null.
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

public class RingNotify extends BaseResponse {
    public final long baseMsgId;
    public final long uid;
    public final int confType;
    public final long cid;
    public final long id;
    public final int reason;
    public final String plat;
    public final String sid;

    public ConferenceMember member;

	// only filled in for pstn members
	public String enDis;
	public String cnDis;

	public RingNotify(final BaseResponse r) {
            super(r);
            xml = r.getXml();

            baseMsgId = r.getLong("s_basemsgid");
            uid = r.getLong("uid");
            confType = r.getInt("type");
            id = r.getLong("id");
            cid = r.getLong("cid");
            reason = r.getInt("reason");
            plat = r.getString("plat");
            // A missing sid becomes an empty string, not null.
            sid = r.getStringOr("sid", "");

            // fill in PSTN user's extra info if applicable
            final String PSTN = "pstn";
            if (PSTN.equals(plat)) {
                enDis = r.getString("en_dis");
                cnDis = r.getString("cn_dis");
            }

            // member stays null when there is no XML or no member tag.
            if (xml != null)
                create();
	}

	private void create() {

		XmlPullParser parser = Xml.newPullParser();
		StringReader sr = new StringReader(xml);
		try {
			parser.setInput(sr);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:

					break;

				case XmlPullParser.START_TAG:
					// Each member tag builds a new object, so with several tags the last one wins;
					// phone_type falls back to -1 when it is absent.
					if ("member".equals(parser.getName())) {
						member = new ConferenceMember();

						member.imid = getLongAttr(parser, "imid");
						member.phoneType = getIntAttrOr(parser, "phone_type", -1);
						member.phoneNumber = getAttrNonBlank(parser, "phone");
					}

					break;

				case XmlPullParser.END_TAG:

					break;

				default:
					break;
				}

				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Parse errors are only logged, and member keeps whatever was built before the error.
			LogUtil.e("MultimediaRejectNotify", "", e);
		} catch (IOException e) {
			LogUtil.e("MultimediaRejectNotify", "", e);
		} finally {
			IoUtils.closeQuietly(sr);
		}
	}
}
