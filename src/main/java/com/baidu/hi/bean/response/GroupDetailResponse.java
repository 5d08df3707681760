/*
 * Parses a group detail XML payload into the group's own nickname, two scheme numbers and a map
 * from member id to member nickname. The constructor reads gid and imid from the base response and
 * runs the pull-parser pass only when XML is present. Any exception during parsing is logged, and
 * fields filled before it are kept.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import com.baidu.hi.utils.IoUtils;

/**
 * 获取群昵称
 */
public class GroupDetailResponse extends BaseResponse {
	private final static String TAG = null;
	public final long gid;
	private final long imid;
	public String groupMoniker;
	public HashMap<String, String> memberMonickers;
	/**
	 * Keeps -1 when the group tag lacks the attribute or no XML arrived; newVersionScheme follows
	 * the same rule.
	 */
	public int scheme = -1;
	public int newVersionScheme = -1;

	public GroupDetailResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		gid = response.getLong("gid");
		imid = response.getLong("imid");
		if (xml != null) {
			create();
		}
	}

	private void create() {
		final XmlPullParser parser = Xml.newPullParser();
		final StringReader reader = new StringReader(xml);
		try {
			parser.setInput(reader);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if ("group".equals(parser.getName())) {
						if (parser.getAttributeValue(null, "monicker") != null) {
							groupMoniker = parser.getAttributeValue(null, "monicker");
						}
					}

					if ("group".equals(parser.getName())) {
							if (parser.getAttributeValue(null, "scheme") != null) {
							scheme = Integer.valueOf(parser.getAttributeValue(null, "scheme"));
							}
					}

					if ("group".equals(parser.getName())) {
				    if (parser.getAttributeValue(null, "new_version_scheme") != null) {
				    	newVersionScheme = Integer.valueOf(parser.getAttributeValue(null, "new_version_scheme"));
				      }
					}
					
					// The map is created at a members tag, so member entries must come after it in
					// the document; a second members tag replaces the map and drops earlier
					// entries.
					if ("members".equals(parser.getName())) {
						memberMonickers = new HashMap<String, String>();
					}

					if ("member".equals(parser.getName())) {
						String imId = parser.getAttributeValue(null, "imid");
						String monickerM = parser.getAttributeValue(null, "monicker");
						// Keyed by the imid attribute text; a repeated imid keeps the last
						// nickname.
						memberMonickers.put(imId, monickerM);
					}
					break;
				default:
					break;
				}
			}
		} catch (final Exception ex) {
			LogUtil.e(TAG, "", ex);
		} finally {
			IoUtils.closeQuietly(reader);
		}
	}
}
