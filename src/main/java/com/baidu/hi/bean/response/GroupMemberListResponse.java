/*
 * Parses an XML payload into a list of group members, one per member tag in document order, each
 * with its imid and nickname. The list is created before the XML check, so it is empty rather than
 * null when no XML arrives. Parser and IO errors are logged, and members read before the error
 * stay in the list.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 获取群成员列表(带群昵称)
 */
public class GroupMemberListResponse extends BaseResponse {
	public final List<GroupMember> memberList;

	public GroupMemberListResponse(final BaseResponse response) {
		super(response);
		memberList = new ArrayList<>();
		xml = response.getXml();
		if (xml != null) {
			create();
		}
	}

	private void create() {
		final XmlPullParser parser = Xml.newPullParser();
		final StringReader reader = new StringReader(xml);
		try {
			parser.setInput(reader);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
					.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if ("member".equals(parser.getName())) {
						GroupMember member = new GroupMember();
						member.id = getLongAttr(parser, "imid");
						member.moniker = getAttrNonBlank(parser, "monicker");
						memberList.add(member);
						// Logs each member's id and nickname as it is added.
						LogUtil.i("GroupGetMemberResponse", 
								"memberID: " + member.id + "moniker:" + member.moniker);
					}
					break;
				default:
					break;
				}
			}
		} catch (XmlPullParserException | IOException ex) {
			LogUtil.e("GroupGetMemberResponse", "", ex);
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}
}
