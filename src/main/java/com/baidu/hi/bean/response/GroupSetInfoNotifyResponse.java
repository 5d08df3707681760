/*
 * Flattens every attribute of every start tag in a group settings notification into one
 * name-to-value map, and also pulls out the gid as a number. attributeMap stays null without XML
 * and is an empty map for XML that has no attributes.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 群设置通知
 */
public class GroupSetInfoNotifyResponse extends BaseResponse {

	public HashMap<String, String> attributeMap;
	public long gid;

	public GroupSetInfoNotifyResponse(final BaseResponse response) {
		super(response);
		attributeMap = null;
		xml = response.getXml();
		if (xml != null) {
			create();
		}
	}

	private void create() {

		attributeMap = new HashMap<>();

		final XmlPullParser parser = Xml.newPullParser();
		final StringReader reader = new StringReader(xml);

		try {
			parser.setInput(reader);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
					.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:

					final int attributeCount = parser.getAttributeCount();
					// Attributes with the same name on different tags overwrite each other, so the
					// last tag in document order wins; gid likewise takes the last gid attribute
					// seen.
					for (int i = 0; i < attributeCount; i++) {

						String attributeName = parser.getAttributeName(i);
						if ("gid".equals(attributeName)) {
							gid = getLongAttr(parser, attributeName);
						}
						String attributeValue = getAttrNonBlank(parser,
								attributeName);

						attributeMap.put(attributeName, attributeValue);
					}

					break;
				default:
					break;
				}
			}
		} catch (XmlPullParserException | IOException ex) {
			LogUtil.e("GroupSetInfoNotifyReponse", "", ex);
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}
}
