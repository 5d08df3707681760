/*
 * Parses an XML payload into a Group whose memberIdList holds the imid of every member tag, in
 * document order. The base response's timestamp becomes memberTimestamp after parsing; group stays
 * null when no XML is given.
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
 * 获取群成员id列表
 */
public class GroupMemberIdsResponse extends BaseResponse {
	public Group group;

	public GroupMemberIdsResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		if (xml != null) {
			create();
			group.memberTimestamp = response.getInt("timestamp");
		}
	}

	private void create() {

		group = new Group();
		List<Long> memberIdList = new ArrayList<>();

		final XmlPullParser parser = Xml.newPullParser();
		final StringReader reader = new StringReader(xml);

		try {
			parser.setInput(reader);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
					.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					// Duplicates are kept; each member tag adds one entry.
					if ("member".equals(parser.getName())) {
						long imid = getLongAttr(parser, "imid");
						memberIdList.add(imid);
					}
					break;
				default:
					break;
				}
			}

			// Set only after the loop ends without an exception, so a parse or IO error leaves
			// memberIdList unassigned on the new Group.
			group.memberIdList = memberIdList;
		} catch (XmlPullParserException | IOException ex) {
			LogUtil.e("GroupGetMemberResponse", "", ex);
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}

}
