/*
 * Reads a friend-add request notification. The constructor stores the s_basemsgid header value
 * and, for non-null XML, create scans every add_notify element and copies its imid, time, type and
 * request_note attributes into string fields.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FriendAddRequestResponse extends BaseResponse{
	
	private String imid;
	private String time;
	private String type;
	private String requestNote;
	public final long baseMsgId;

	public FriendAddRequestResponse(BaseResponse baseResponse) {
		super(baseResponse);
        this.baseMsgId = baseResponse.getLong("s_basemsgid");
		this.xml = baseResponse.getXml();
		this.setLogId(baseResponse.getLogId());
		if (this.xml != null) {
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
					if ("add_notify".equals(mXmlParser.getName())) { 
						int count = mXmlParser.getAttributeCount();
						// Attributes are matched by name over their indexes and unlisted names are
						// ignored; a later add_notify element overwrites values read from an
						// earlier one while keeping those it lacks.
						for (int i = 0; i < count; i++) {
							String name = mXmlParser.getAttributeName(i);
							if ("imid".equals(name)) {
								imid = mXmlParser.getAttributeValue(i);
							}else if("time".equals(name)){
								time = mXmlParser.getAttributeValue(i);
							}else if("type".equals(name)){
								this.type = mXmlParser.getAttributeValue(i);
							}else if("request_note".equals(name)){
								requestNote = mXmlParser.getAttributeValue(i);
							}
						}
					}
					break;
				default:
					break;
				}
				type = mXmlParser.next();
			}
		} catch (XmlPullParserException e) {
			// Parse and read errors are logged and end the scan, keeping the fields already read.
			LogUtil.e("FriendAddNotifyResponse", "", e);
		} catch (IOException e) {
			LogUtil.e("FriendAddNotifyResponse", "", e);
		} finally {
			IoUtils.closeQuietly(mXmlStringReader);
		}
	}
}
