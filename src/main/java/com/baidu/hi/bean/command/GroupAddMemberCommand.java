/*
 * Builds the group add_member request. The constructor adds the gid header, and GroupCommand adds
 * the uid header. buildContent serializes the stored ids as an add_member element with one member
 * child per imid.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class GroupAddMemberCommand extends GroupCommand {

    public static String getCommandName() {
        return "group:add_member";
    }

    public static String getNotifyName() {
        // Appends "_notify" to the command name, giving "group:add_member_notify".
        return getCommandName() + "_notify";
    }

    public final List<Long> memberIds;

    public final long gid;

    public GroupAddMemberCommand(long gid, List<Long> memberIds) {
        super("add_member", "1.0");
        putHeader("gid", String.valueOf(gid));
        this.memberIds = memberIds;
        this.gid = gid;
    }

    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "add_member");
            // A null list still yields an empty add_member element instead of failing.
            if (null != memberIds) {
                for (Long id : memberIds) {
                    serializer.startTag(null, "member");
                    serializer.attribute(null, "imid", Long.toString(id));
                    serializer.endTag(null, "member");
                }
            }
            serializer.endTag(null, "add_member");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("GroupAddMemberCommand", "", e);
        }
        return writer.toString();
    }
}
