/*
 * Builds one SysMessage of request type 10004 from a notice that a group was disbanded. The
 * constructor reads s_basemsgid, trims the XML after its last '>' and passes it to parseDisband().
 * parseDisband() fills the target account and name from the gid and name attributes of
 * disband_notify. getSysMessage() returns null only when the body was empty or missing.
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
     * 群解散通知
     */
public class GroupDisbandNotifyResponse extends BaseResponse {

    /**
     * Set only when the XML body is non-empty; otherwise it stays null.
     */
    private SysMessage sysMessage;
    private final long baseMsgId;
    
    public GroupDisbandNotifyResponse(BaseResponse resp) {
        super(resp);
        baseMsgId = resp.getLong("s_basemsgid");
        this.xml = resp.getXml();

        if (!TextUtils.isEmpty(xml)) {
            xml = xml.substring(0, xml.lastIndexOf(">") + 1);
            sysMessage = parseDisband(xml);
        }
    }

    public SysMessage getSysMessage() {
        return sysMessage;
    }

    private SysMessage parseDisband(String xmlStr) {
        // Created up front and always returned, so missing tags or a parse error still give a
        // message with type, base id and time.
        SysMessage sysMessage = new SysMessage();
        sysMessage.setVerType(2);
        sysMessage.setReqType(10004);

        StringReader sr = null;
        try {
            sysMessage.setBaseMsgId(baseMsgId);
            // The time is the base id shifted right by 20 bits; for example, 4194304 >> 20 gives
            // "4".
            sysMessage.setMsgTime(new Long(baseMsgId >> 20).toString());
            XmlPullParser xmlPullParser = Xml.newPullParser();
            LogUtil.i("GroupDisbandNotifyResponse", xmlStr);
            sr = new StringReader(xmlStr);
            xmlPullParser.setInput(sr);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // A later disband_notify tag overwrites values with its non-blank
                        // attributes, while blank or missing attributes keep earlier values.
                        if ("disband_notify".equals(xmlPullParser.getName())) {
                            String toId = xmlPullParser.getAttributeValue(null, "gid");
                            if (StringUtil.isNotBlank(toId)) {
                                sysMessage.setToAccount(toId);
                            }
                            String toName = xmlPullParser.getAttributeValue(null, "name");
                            LogUtil.i("GroupDisbandNotifyResponse", toName);
                            if (StringUtil.isNotBlank(toName)) {
                                sysMessage.setToName(toName);
                            }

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
            // Any exception is logged, and the message is returned with whatever fields were set
            // before it.
            LogUtil.e("GroupDisbandNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(sr);
        }

        return sysMessage;
    }
}
