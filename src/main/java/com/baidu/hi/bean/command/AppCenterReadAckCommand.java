/*
 * Builds the XML body of an app-center read acknowledgement: one ack element inside
 * appcenter_read_ack, carrying the sender uid, the agent id as the "to" value, the corp id and the
 * last-read position. Both constructors fill these fields. Only the GroupApp constructor also sets
 * gid and the group counters, and buildContent checks gid to decide whether to write those extra
 * attributes. The static keys join protocol and command name, and the notify key adds a _notify
 * suffix.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class AppCenterReadAckCommand extends ProtocolCommand {

    private final long lastRead;

    private final long agentId;

    private final long corpId;

    private int unreadCount;

    /** -1 表示不带群相关属性 */
    private long gid = -1;

    private long groupContactLastRead;

    private int groupContactUnreadCount;

    private final long fromUid;

    public AppCenterReadAckCommand(long uid, long agentId, long corpId, long lastRead) {
        super("appcenter", "appcenter_read_ack", "1.0");
        this.fromUid = uid;
        this.agentId = agentId;
        this.lastRead = lastRead;
        this.corpId = corpId;
    }

    public AppCenterReadAckCommand(long uid, long corpId, GroupApp groupApp) {
        super("appcenter", "appcenter_read_ack", "1.0");
        this.fromUid = uid;
        this.agentId = groupApp.getAgent_id();
        this.lastRead = groupApp.getLastRead();
        this.corpId = corpId;
        this.gid = groupApp.getGid();
        this.unreadCount = groupApp.getUnreadCount();
        this.groupContactLastRead = groupApp.getGroupContactLastRead();
        this.groupContactUnreadCount = groupApp.getGroupContactUnreadCount();
    }

    @Override
    protected String buildContent() {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        try {
            xml.setOutput(sw);
            xml.startTag(null, "appcenter_read_ack");
            xml.startTag(null, "ack");
            xml.attribute(null, "from", Long.toString(fromUid));
            xml.attribute(null, "to", Long.toString(agentId));
            xml.attribute(null, "corpid", Long.toString(corpId));
            xml.attribute(null, "last_read", Long.toString(lastRead));
            // The first constructor leaves gid at its default of -1, so the group attributes are
            // left out. A GroupApp whose getGid() returns -1 also gets them left out.
            if (gid!= -1) {
                xml.attribute(null, "gid", Long.toString(gid));
                xml.attribute(null, "unread_count", Integer.toString(unreadCount));
                xml.attribute(null, "groupcontact_last_read", Long.toString(groupContactLastRead));
                xml.attribute(null, "groupcontact_unread_count", Long.toString(groupContactUnreadCount));
            }
            xml.endTag(null, "ack");
            xml.endTag(null, "appcenter_read_ack");
            xml.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // A serializer error is only logged, and the text written so far is still returned, so
            // the body may be partial or empty.
            LogUtil.e("AppCenterReadAckCommand", "", e);
        }
        return sw.toString();
    }

    public static String getCommandKey() {
        return "appcenter:appcenter_read_ack";
    }

    public static String getNotifyKey() {
        return getCommandKey() + "_notify";
    }
}
