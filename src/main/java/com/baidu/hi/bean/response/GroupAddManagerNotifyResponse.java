/*
 * Turns a notice that managers were added to a group into SysMessage records. The constructor
 * reads s_basemsgid, cuts the XML body after its last '>' and runs create(). In create(), the
 * add_manager_notify tag sets gid, and each later manager tag adds its imid plus one SysMessage of
 * request type 10006 addressed to that gid.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 增加群管理员通知.
 */
public class GroupAddManagerNotifyResponse extends BaseResponse {
    public long gid;
    /**
     * Null until create() runs, so this list and sysMessages both stay null when the body is empty
     * or missing.
     */
    public List<Long> imids = null;
    private final long baseMsgId;
    private List<SysMessage> sysMessages;
        
    public List<SysMessage> getSysMessages() {
        return sysMessages;
    }

    public GroupAddManagerNotifyResponse(BaseResponse resp) {
        super(resp);
        this.xml = resp.getXml();
        baseMsgId = resp.getLong("s_basemsgid");

        if (!TextUtils.isEmpty(xml)) {
            // Drops any characters after the final '>'; for example, "<a/>xy" becomes "<a/>". With
            // no '>' at all, lastIndexOf gives -1 and the result is the empty string.
            xml = xml.substring(0, xml.lastIndexOf(">") + 1);
            create();
        }
    }

    private void create() {
        imids = new ArrayList<>();
        sysMessages = new ArrayList<>();
        XmlPullParser xmlPullParser = Xml.newPullParser();
        StringReader sr = new StringReader(xml);
        try {
            xmlPullParser.setInput(sr);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Matched ignoring case, unlike the manager tag. This tag must come before
                        // the manager tags, since each message copies gid as it stands; a manager
                        // seen first gets gid 0.
                        if ("add_manager_notify".equalsIgnoreCase(xmlPullParser.getName())) {
                            gid = getLongAttr(xmlPullParser, "gid");
                        }
                        if ("manager".equals(xmlPullParser.getName())) {
                            long imid = getLongAttr(xmlPullParser, "imid");
                            imids.add(imid);

                            SysMessage sysMsg = new SysMessage();
                            sysMsg.setVerType(2);
                            sysMsg.setReqType(10006);
                            sysMsg.setBaseMsgId(baseMsgId);
                            // The message time is the base id shifted right by 20 bits; for
                            // example, 5242880 >> 20 gives "5".
                            sysMsg.setMsgTime(new Long(baseMsgId >> 20).toString());
                            sysMsg.setToAccount("" + gid);
                            sysMsg.setFinisherUid(imid);
                            sysMessages.add(sysMsg);
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }

        } catch (Exception e) {
            LogUtil.e("GroupAddManagerNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(sr);
        }
    }
}
