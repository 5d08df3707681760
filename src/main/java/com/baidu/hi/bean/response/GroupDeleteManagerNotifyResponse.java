/*
 * Turns a notice that managers were removed from a group into SysMessage records of request type
 * 10007. The constructor reads s_basemsgid, trims the XML after its last '>' and runs create(). In
 * create(), the delete_manager_notify tag sets gid, and each later manager tag adds its imid plus
 * one message addressed to that gid.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 群管理取消群管理通知.
 */
public class GroupDeleteManagerNotifyResponse extends BaseResponse {
    public long gid;
    /**
     * Null until create() runs, so this list and sysMessages both stay null when the body is null.
     */
    public List<Long> imids = null;
    private final long baseMsgId;
    private List<SysMessage> sysMessages;
        
    public List<SysMessage> getSysMessages() {
        return sysMessages;
    }

    public GroupDeleteManagerNotifyResponse(BaseResponse resp) {
        super(resp);
        baseMsgId = resp.getLong("s_basemsgid");
        this.xml = resp.getXml();
        // Only null is excluded here. An empty body makes lastIndexOf return -1, so substring(0,
        // 0) yields an empty string before parsing.
        if (xml != null) {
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
                        // Matched ignoring case and needed before the manager tags, since each
                        // message copies the current gid; a manager seen first gets gid 0.
                        if ("delete_manager_notify".equalsIgnoreCase(xmlPullParser.getName())) {
                            gid = getLongAttr(xmlPullParser, "gid");
                        }
                        if ("manager".equals(xmlPullParser.getName())) {
                            long imid = getLongAttr(xmlPullParser, "imid");
                            imids.add(imid);
                            
                            SysMessage sysMsg = new SysMessage();
                            sysMsg.setVerType(2);
                            sysMsg.setReqType(10007);
                            sysMsg.setBaseMsgId(baseMsgId);
                            // The message time is the base id shifted right by 20 bits; for
                            // example, 3145728 >> 20 gives "3".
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

        } catch (XmlPullParserException | IOException e) {
            // Only XmlPullParserException and IOException are caught and logged; other exceptions
            // propagate out of the constructor after the reader is closed.
            LogUtil.e("GroupAddManagerNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(sr);
        }
    }
}
