/*
 * Builds one SysMessage of request type 10003 from a notice that a member was removed from a
 * group. The constructor reads s_basemsgid, trims the XML after its last '>' and passes it to
 * parseDeleteMember(), whose result getSysMessage() returns. The message carries the group id as
 * target account, the manager's uid and name, and the removed member's imid. It is null when the
 * body is empty, or when the manager or member id is blank.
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
     * 群成员踢人通知.
     */
public class GroupDeleteMemberNotifyResponse extends BaseResponse {

    /**
     * Null when the body is empty or missing, or when a required id attribute was blank.
     */
    private SysMessage sysMessage;
    private final long baseMsgId;
    
    public GroupDeleteMemberNotifyResponse(BaseResponse resp) {
        super(resp);
        this.xml = resp.getXml();
        baseMsgId = resp.getLong("s_basemsgid");

        if (!TextUtils.isEmpty(xml)) {
            xml = xml.substring(0, xml.lastIndexOf(">") + 1);
            sysMessage = parseDeleteMember(xml);
        }
    }

    public SysMessage getSysMessage() {
        return sysMessage;
    }

    private SysMessage parseDeleteMember(String xmlStr) {
        // The message exists before parsing starts, so a body with no matching tags still returns
        // it with only type, base id and time set.
        SysMessage sysMessage = new SysMessage();
        sysMessage.setVerType(2);
        sysMessage.setReqType(10003);

        StringReader sr = null;
        try {
            sysMessage.setBaseMsgId(baseMsgId);
            // The time is the base id shifted right by 20 bits; for example, 2097152 >> 20 gives
            // "2".
            sysMessage.setMsgTime(new Long(baseMsgId >> 20).toString());
            XmlPullParser xmlPullParser = Xml.newPullParser();
            LogUtil.i("GroupDeleteMemberNotifyResponse", xmlStr);
            sr = new StringReader(xmlStr);

            xmlPullParser.setInput(sr);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("delete_member_notify".equals(xmlPullParser.getName())) {
                            String togid = xmlPullParser.getAttributeValue(null, "gid");
                            if (StringUtil.isNotBlank(togid)) {
                                sysMessage.setToAccount(togid);
                            }
                            String managerUid = xmlPullParser.getAttributeValue(null, "manager");
                            LogUtil.i("GroupDeleteMemberNotifyResponse", managerUid);
                            // No message without the manager's id
                            if (StringUtil.isNotBlank(managerUid)) {
                                // Long.parseLong throws on a non-numeric uid. That exception is
                                // caught below, and the partly filled message is returned rather
                                // than null.
                                sysMessage.setFromUid(Long.parseLong(managerUid));
                            } else
                                return null;
                            // The manager's name attribute is stored as the message's to-name.
                            String managerName = xmlPullParser.getAttributeValue(null, "name");
                            LogUtil.i("GroupDeleteMemberNotifyResponse", managerName);
                            if (StringUtil.isNotBlank(managerName)) {
                                sysMessage.setToName(managerName);
                            }
                        }

                        // With several member tags, each one overwrites the finisher uid, so the
                        // last wins; a blank imid on any of them returns null.
                        if ("member".equals(xmlPullParser.getName())) {
                            String memberImid = xmlPullParser.getAttributeValue(null, "imid");
                            LogUtil.i("GroupDeleteMemberNotifyResponse", memberImid);
                            // No message without the removed member's id
                            if (StringUtil.isNotBlank(memberImid)) {
                                sysMessage.setFinisherUid(Long.parseLong(memberImid));
                            } else
                                return null;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            LogUtil.e("GroupDeleteMemberNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(sr);
        }

        // Reached after a normal end or a caught exception. The early null returns skip this line,
        // but the finally block still closes the reader.
        return sysMessage;
    }
}
