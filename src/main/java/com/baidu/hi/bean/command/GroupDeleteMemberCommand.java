/*
 * Builds the group delete_member request. The group id goes in a header, and the member ids become
 * a delete_member XML body with one member element per id. The static keys name both the request
 * and its matching notification.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 删除群成员命令.
 * 
 */
public class GroupDeleteMemberCommand extends GroupCommand {
    public final List<Long> memberIds;

    public final long gid;

    public static String commandKey() {
        return "group:" + "delete_member";
    }

    /**
     * Gives "group:delete_member_notify", which is the request key plus a suffix.
     */
    public static String deleteNotifyCommandKey() {
        return commandKey() + "_notify";
    }

    /**
     * GroupDeleteMemberCommand构造方法.
     * 
     * @param gid
     *            gid
     * @param memberToDelete
     *            需要被删除的group成员id列表
     */
    public GroupDeleteMemberCommand(final long gid,
            List<Long> memberToDelete) {
        super("delete_member", "1.0");

        this.putHeader("gid", String.valueOf(gid));
        this.memberIds = memberToDelete;
        this.gid = gid;
    }

    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startTag(null, "delete_member");

            // A null list yields an empty delete_member element rather than an error. A duplicated
            // id is written once for each time it appears.
            if (this.memberIds != null) {
                for (long id : this.memberIds) {
                    serializer.startTag(null, "member");
                    serializer.attribute(null, "imid", Long.toString(id));
                    serializer.endTag(null, "member");
                }
            }

            serializer.endTag(null, "delete_member");

            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("GroupDeleteMemberCommand", "", e);
        }

        return writer.toString();
    }
}
