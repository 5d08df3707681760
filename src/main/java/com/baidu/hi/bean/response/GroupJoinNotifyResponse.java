/*
 * Turns a join-request notification XML into a system message of request type 10002 carrying the
 * group, applicant, sequence id, note and account. The base message id is read first because the
 * parser stamps it onto the message. Parsing runs only for non-empty XML; otherwise sysMessage
 * stays null.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 加群申请通知
 */
public class GroupJoinNotifyResponse extends BaseResponse {
	private SysMessage sysMessage;
	private final long baseMsgId;

	public GroupJoinNotifyResponse(final BaseResponse response) {
		super(response);
		baseMsgId = response.getLong("s_basemsgid");
		xml = response.getXml();
		if (!TextUtils.isEmpty(xml)) {
			sysMessage = parseJoinNotify(xml);
		}
	}

	public SysMessage getSysMessage() {
		return sysMessage;
	}

	/**
	 * Returns null when a join_notify tag has a blank applicant; on any exception the partly
	 * filled message is logged and still returned.
	 */
	private SysMessage parseJoinNotify(String xml) {

		StringReader reader = null;
		SysMessage sysMessage = new SysMessage();
		sysMessage.setVerType(2);
		sysMessage.setReqType(10002);
		sysMessage.setBaseMsgId(baseMsgId);
		try {
			final XmlPullParser parser = Xml.newPullParser();
			LogUtil.i("GroupJoinNotifyResponse", xml);
			reader = new StringReader(xml);
			parser.setInput(reader);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if ("join_notify".equals(parser.getName())) {
						String msgtime = parser.getAttributeValue(null, "time");
						if (StringUtil.isNotBlank(msgtime)) {
							// Appends three zeros to the time text, e.g. "1700" becomes "1700000".
							msgtime = msgtime + "000";
							LogUtil.i("GroupJoinNotifyResponse", msgtime);
							sysMessage.setMsgTime(msgtime);
						}
						String gid = parser.getAttributeValue(null, "gid");
						if (StringUtil.isNotBlank(gid)) {
							sysMessage.setToAccount(gid);
						}

						String uid = parser.getAttributeValue(null, "applicant");

						LogUtil.i("GroupJoinNotifyResponse", uid);
						if (StringUtil.isNotBlank(uid)) {
							// A non-numeric applicant throws here and jumps to the catch, leaving
							// the remaining attributes unset.
							sysMessage.setFromUid(Long.parseLong(uid));

							String correlation = parser.getAttributeValue(null, "req_seq_id");
							if (StringUtil.isNotBlank(correlation)) {
								sysMessage.setSeqId(Integer.parseInt(correlation));
							}

							String status = parser.getAttributeValue(null, "request_note");
							if (StringUtil.isNotBlank(status)) {
								sysMessage.setMessage(status);
								LogUtil.i("GroupJoinNotifyResponse", status);
							} else {
								// With no request note, displayMsg gets a single space and message
								// is left unset.
								sysMessage.setDisplayMsg(" ");
							}

							String fromAccount = parser.getAttributeValue(null, "baiduid");
							if (StringUtil.isNotBlank(fromAccount)) {
								sysMessage.setFromAccount(fromAccount);
							}
						} else {
							// Ends the whole parse, so later tags are not read and the sysMessage
							// field becomes null.
							return null;
						}
					}
					break;
				default:
					break;
				}
			}
		} catch (final Exception ex) {
			LogUtil.e("GroupJoinNotifyResponse", "", ex);
		} finally {
			IoUtils.closeQuietly(reader);
		}
		return sysMessage;
	}
}
