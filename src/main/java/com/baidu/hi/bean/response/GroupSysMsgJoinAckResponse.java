/*
 * Turns a join-acknowledgement XML into a system message of request type 10002 recording the
 * group, time, auto-validate flag, reject reason and agree status, and also exposes the baiduid
 * and applicant id it read. The constructor reads the type and base message id, trims the XML,
 * then parses. Without XML, sysMessage, baiduId and applicantId stay null.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 群申请Ack通知
 */
public class GroupSysMsgJoinAckResponse extends BaseResponse {
	private SysMessage sysMessage;
	private final long baseMsgId;
	private String baiduId;
	private Long applicantId;
	private final int type;

	public GroupSysMsgJoinAckResponse(final BaseResponse response) {
		super(response);
		xml = response.getXml();
		type = response.getInt("type");
		baseMsgId = response.getLong("s_basemsgid");
		if (!TextUtils.isEmpty(xml)) {
			// Drops anything after the last '>', e.g. "<a/>xyz" becomes "<a/>"; with no '>' at all
			// the text becomes empty.
			xml = xml.substring(0, xml.lastIndexOf(">") + 1);
			sysMessage = parseJoinAck(xml);
		}
	}

	public String getBaiduId() {
		return baiduId;
	}

	public Long getApplicantId() {
		return applicantId;

	}

	public int getType() {
		return type;
	}

	public SysMessage getSysMessage() {
		return sysMessage;
	}

	/**
	 * Returns null when the join_ack_notify tag has a blank applicant; otherwise it returns the
	 * message, even a partly filled one after an exception.
	 */
	private SysMessage parseJoinAck(String xml) {

		StringReader reader = null;
		SysMessage sysMessage = new SysMessage();
		sysMessage.setVerType(2);
		sysMessage.setReqType(10002);
		sysMessage.setBaseMsgId(baseMsgId);
		try {
			final XmlPullParser parser = Xml.newPullParser();
			LogUtil.i("GroupSysMsgJoinAckNotifyResponse", xml);
			reader = new StringReader(xml);
			parser.setInput(reader);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if ("join_ack_notify".equals(parser.getName())) {

						String msgtime = getAttrNonBlank(parser, "time");
						if (StringUtil.isNotBlank(msgtime)) {
							// Three zeros are appended to the time text, e.g. "1700" becomes
							// "1700000".
							msgtime = msgtime + "000";
							LogUtil.i("GroupSysMsgJoinAckNotifyResponse", msgtime);
							sysMessage.setMsgTime(msgtime);
						}
						String gid = getAttrNonBlank(parser, "gid");
						if (StringUtil.isNotBlank(gid)) {
							sysMessage.setToAccount(gid);
						}

						int autoValidate = getIntAttr(parser, "auto");
						sysMessage.setAutoValidate(autoValidate);

						baiduId = getAttrNonBlank(parser, "baiduid");

						String strApplicantId = getAttrNonBlank(parser, "applicant");
						String strManagerId = getAttrNonBlank(parser, "manager");
						if (StringUtil.isNotBlank(strApplicantId)) {
							applicantId = Long.valueOf(strApplicantId);
							// fromUid is set only when auto is 1, or when the applicant or the
							// manager is the current user's imid; otherwise it stays unset though
							// applicantId is kept.
							if (autoValidate == 1 
									|| applicantId == AccountUtil.getInstance().getNowUser().imid 
									|| (StringUtil.isNotBlank(strManagerId) && Long.valueOf(strManagerId) == AccountUtil.getInstance().getNowUser().imid)) {
								sysMessage.setFromUid(applicantId);
							}
						} else {
							return null;
						}

						String message = getAttrNonBlank(parser, "reject_reason");
						if (StringUtil.isNotBlank(message)) {
							sysMessage.setMessage(message);
						}

						String agree = getAttrNonBlank(parser, "agree");
						LogUtil.i("GroupSysMsgJoinAckNotifyResponse", agree);
						// Status is 1 only when agree is exactly "1"; blank, missing or any other
						// value gives 2.
						if (StringUtil.isNotBlank(agree) && agree.equals("1")) {
							sysMessage.setStatus(1);
						} else {
							sysMessage.setStatus(2);
						}

					}
					break;
				default:
					break;
				}
			}
		} catch (final Exception ex) {
			LogUtil.e("GroupSysMsgJoinAckNotifyResponse", "", ex);
		} finally {
			IoUtils.closeQuietly(reader);
		}
		return sysMessage;
	}
}
