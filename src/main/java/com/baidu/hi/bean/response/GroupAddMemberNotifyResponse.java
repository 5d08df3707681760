/*
 * Converts a notice that members joined a group into SysMessage records of request type 10008. The
 * constructor reads s_basemsgid and the quiet flag, trims the XML after its last '>', and runs
 * parseMembers() on it. In parseMembers(), the add_member_notify tag supplies the group id and the
 * manager's uid, and each member tag yields one message from that manager to the group for the
 * member's imid. The group id found is stored in gid once parsing stops, even after an error.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 有人加群通知.
 */
public class GroupAddMemberNotifyResponse extends BaseResponse {
    private long gid;
    /**
     * Read from the quiet value of the base response whether or not the XML body is present.
     */
    private final int quietFlag;
    private final long baseMsgId;

    public int getQuietFlag() {
        return quietFlag;
    }
    
    /**
     * Null when the XML body is empty or missing, since parseMembers() is then never called.
     */
    private List<SysMessage> sysMessages;
    
    public List<SysMessage> getSysMessages() {
        return sysMessages;
    }

    public GroupAddMemberNotifyResponse(BaseResponse resp) {
        super(resp);
        this.xml = resp.getXml();
        baseMsgId = resp.getLong("s_basemsgid");
        quietFlag = resp.getInt("quiet");
        
        if (!TextUtils.isEmpty(xml)) {
            xml = xml.substring(0, xml.lastIndexOf(">") + 1);
            sysMessages = parseMembers(xml);
        }
    }

    public long getGid() {
        return gid;
    }

    private List<SysMessage> parseMembers(String xmlStr) {
        // Kept local so gid is written only once at the end; it stays 0 if no add_member_notify
        // tag has a non-blank gid.
        long tempGid = 0;
        long manager = 0;
        String value;
        String item;

        List<SysMessage> sysMessageList = new ArrayList<>();

        StringReader sr = null;
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            sr = new StringReader(xmlStr);
            xmlPullParser.setInput(sr);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("add_member_notify".equals(xmlPullParser.getName())) {
                            value = xmlPullParser.getAttributeValue(null, "gid");
                            if (StringUtil.isNotBlank(value)) {
                                // Long.parseLong throws on a non-numeric value; the catch below
                                // then stops parsing and returns the messages built so far.
                                tempGid = Long.parseLong(value);
                            }
                            item = xmlPullParser.getAttributeValue(null, "manager");
                            if (StringUtil.isNotBlank(item)) {
                                manager = Long.parseLong(item);
                            }
                        }
                        if ("member".equals(xmlPullParser.getName())) {
                            // Uses the gid and manager seen so far, so the add_member_notify tag
                            // has to come before the member tags, or the message gets 0 for both.
                            long to = tempGid;

                            SysMessage sysMsg = new SysMessage();
                            sysMsg.setVerType(2);
                            sysMsg.setReqType(10008);
                            sysMsg.setToAccount("" + to);
                            sysMsg.setFromUid(manager);
                            sysMsg.setBaseMsgId(baseMsgId);
                            sysMsg.setMsgTime(new Long(baseMsgId >> 20).toString());

                            // A blank imid still adds the message, just without a finisher uid.
                            value = xmlPullParser.getAttributeValue(null, "imid");
                            if (StringUtil.isNotBlank(value)) {
                                sysMsg.setFinisherUid(Long.parseLong(value));
                            }

                            sysMessageList.add(sysMsg);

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
            LogUtil.e("GroupAddMemberNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(sr);
        }

        // Runs after the try block, so gid is set whether parsing finished or failed.
        gid = tempGid;
        return sysMessageList;
    }
}
