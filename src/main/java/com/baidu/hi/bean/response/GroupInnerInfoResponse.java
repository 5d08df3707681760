/*
 * Parses an XML payload into a Group carrying only its gid and the inner_group attribute, stored
 * as corpId, and keeps the type field from the base response. group stays null without XML; on a
 * parse or IO error the stack trace is printed and the partly filled Group is kept.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.Group;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.baidu.hi.utils.IoUtils;

/**
 * 获取群inner信息
 */
public class GroupInnerInfoResponse extends BaseResponse {
	public Group group;
	public final int type;

	public GroupInnerInfoResponse(final BaseResponse response) {
		super(response);
		type = response.getInt("type");
		xml = response.getXml();
		if (xml != null) {
			create();
		}
	}

	private void create() {
		group = new Group();
		final XmlPullParser parser = Xml.newPullParser();
		final StringReader reader = new StringReader(xml);
		try {
			parser.setInput(reader);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if ("group".equals(parser.getName())) {
						group.gid = getLongAttr(parser, "gid");
						// A later group tag overwrites these two fields.
						group.corpId = getIntAttr(parser, "inner_group");
					}
					break;
				default:
					break;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}
}
