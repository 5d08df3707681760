/*
 * Parses a friend-change notification into lists and maps that callers read directly. create
 * collects each friend element as a Friend, taken from ContactManager when known, together with
 * its change code. It also records team and block changes as string maps keyed by team id or imid.
 * All four fields stay null when xml is null.
 */
package com.baidu.hi.bean.response;

import android.support.v4.util.LongSparseArray;
import android.util.Xml;

import com.baidu.hi.entity.Friend;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class FriendChangeResponse extends BaseResponse {
	
		
	public List<Friend> friends;
	public LongSparseArray<Integer> friendChanges;
    public HashMap<String, String> teamChanges;
    public HashMap<String, String> blockChanges;

	public FriendChangeResponse(BaseResponse baseResponse) {
		super(baseResponse);
		this.xml = baseResponse.getXml();
		this.setLogId(baseResponse.getLogId());
		if (this.xml != null) {
			this.create();
		}
	}

	private void create() {
		// friends and friendChanges are created here, while teamChanges and blockChanges appear
		// only when their change-set element is reached.
		friends = new ArrayList<Friend>();
		friendChanges = new LongSparseArray<Integer>();
		XmlPullParser mXmlParser = null;
		StringReader mXmlStringReader = null;
		try {
            mXmlParser = Xml.newPullParser();
			LogUtil.i("FriendChangeResponse", xml);
			mXmlStringReader = new StringReader(xml);
			mXmlParser.setInput(mXmlStringReader);
			int type = mXmlParser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("friend".equals(mXmlParser.getName())) {
						long imid = getLongAttr(mXmlParser, "imid");
						// A known friend is updated with the attributes below and added; an
						// unknown imid gets a new Friend with friend type 1.
						Friend friend = ContactManager.getInstance().getFriend(imid);
						if(null == friend){
							friend = new Friend();
							friend.imId = imid;
							friend.setFriendType(1);
						}
						if (StringUtil.isNotBlank(mXmlParser.getAttributeValue(null, "team"))) {
							friend.team = getIntAttr(mXmlParser, "team");
						}
						if (StringUtil.isNotBlank(mXmlParser.getAttributeValue(null, "validated"))) {
							friend.validated = getIntAttr(mXmlParser, "validated");
						}
						// Unlike team and validated, monicker is copied whenever present, so an
						// empty value replaces the current one.
						if (mXmlParser.getAttributeValue(null, "monicker") != null) {
							friend.monicker = mXmlParser.getAttributeValue(null, "monicker");
						}
						if (StringUtil.isNotBlank(mXmlParser.getAttributeValue(null, "change"))) {
							// Keyed by imid, so a repeated imid keeps only its last change code.
							friendChanges.put(imid, getIntAttr(mXmlParser, "change"));
						}
						friends.add(friend);
					}
                    // Each team_change_set or block_change_set element starts a fresh map,
                    // dropping entries from an earlier set of the same kind.
                    if ("team_change_set".equals(mXmlParser.getName())) {
                        teamChanges = new HashMap<String, String>();
                    }
                    if ("team".equals(mXmlParser.getName())) {
                        String tid = mXmlParser.getAttributeValue(null, "tid");
                        String change = mXmlParser.getAttributeValue(null, "change");
                        teamChanges.put(tid, change);
                    }
                    if ("block_change_set".equals(mXmlParser.getName())) {
                        blockChanges = new HashMap<String, String>();
                    }
                    if ("block".equals(mXmlParser.getName())) {
                        String imId = mXmlParser.getAttributeValue(null, "imid");
                        String change = mXmlParser.getAttributeValue(null, "change");
                        blockChanges.put(imId, change);
                    }
					break;
				default:
					break;
				}
				type = mXmlParser.next();
			}
		} catch (Exception e) {
			// Any error ends parsing and keeps what was collected up to that point.
			LogUtil.e("FriendChangeResponse", "", e);
		} finally {
			IoUtils.closeQuietly(mXmlStringReader);
		}
	}

}
