/*
 * Parses a group info XML payload into a Group holding the group tag's attributes and the ids from
 * every manager tag. The constructor builds the Group only when XML is present, then stamps it
 * with the base response's timestamp, so group stays null when there is no XML. Parser and IO
 * errors are logged, and the Group keeps whatever was set before the failure.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.Group;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 获取群信息
 */
public class GroupInfoResponse extends BaseResponse {
	public Group group;

	public GroupInfoResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		if (xml != null) {
			create();
			group.timestamp = response.getInt("timestamp");
		}

	}

	private void create() {

		group = new Group();
		// Collected across the whole document and attached only after parsing ends without an
		// exception, so on failure menagerIdList is not assigned.
		List<Long> menagerIdList = new ArrayList<>();

		final XmlPullParser parser = Xml.newPullParser();
		final StringReader reader = new StringReader(xml);

		try {
			parser.setInput(reader);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					// If several group tags appear, each overwrites the fields set by the previous
					// one.
					if ("group".equals(parser.getName())) {
						group.gid = getLongAttr(parser, "gid");
						group.groupName = parser.getAttributeValue(null, "name");
						group.ownerId = getLongAttr(parser, "owner");
						group.bulletin = parser.getAttributeValue(null, "bulletin");
						group.desc = parser.getAttributeValue(null, "desc");
						group.friendlyLevel = getIntAttr(parser, "friendly_level");
						group.ban = getIntAttr(parser, "ban");
						group.tag = parser.getAttributeValue(null, "tag");
						group.setQuietJoin(getIntAttr(parser, "quiet_join"));
						group.setQuietQuit(getIntAttr(parser, "quiet_quit"));
						group.head = parser.getAttributeValue(null, "head");
					}

					if ("manager".equals(parser.getName())) {
						long imid = getLongAttr(parser, "imid");
						menagerIdList.add(imid);
					}
					break;
				default:
					break;
				}
			}

			group.menagerIdList = menagerIdList;
		} catch (XmlPullParserException | IOException ex) {
			LogUtil.e("GroupGetResponse", "", ex);
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}
}
