/*
 * Lists the imids of every block element in the response XML, in document order, into
 * blockedImIds.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FriendGetBlockResponse extends BaseResponse {
	
	/**
	 * Null when the XML is null; otherwise created before parsing, so it is empty rather than null
	 * when no block element is found.
	 */
	public List<Long> blockedImIds;

	public FriendGetBlockResponse(BaseResponse baseResponse) {
		super(baseResponse);
		this.xml = baseResponse.getXml();
		this.setLogId(baseResponse.getLogId());
		if (this.xml != null) 
		{
			this.blockedImIds = new ArrayList<Long>();
			create();
		}

	}

	private void create() {
		XmlPullParser mXmlParser = Xml.newPullParser();
		StringReader mXmlStringReader = new StringReader(xml);
		try {
			mXmlParser.setInput(mXmlStringReader);
			int type = mXmlParser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("block".equals(mXmlParser.getName())) {
						long imid = getLongAttr(mXmlParser, "imid");
						// Repeated imids are kept as separate entries.
						blockedImIds.add(imid);
					}
					break;
				default:
					break;
				}

				type = mXmlParser.next();
			}
		} catch (XmlPullParserException e) {
			// A parse or read error is logged and stops the scan, keeping the ids already added.
			LogUtil.e("FriendGetBlockResponse", "", e);
		} catch (IOException e) {
			LogUtil.e("FriendGetBlockResponse", "", e);
		} finally {
			IoUtils.closeQuietly(mXmlStringReader);
		}
	}
}
