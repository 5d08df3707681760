/*
 * Builds the group delete_manager request for a single manager. The constructor adds the gid
 * header and wraps the given id in a one-element list. buildContent serializes that list as a
 * delete_manager element with one manager child carrying the imid.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class GroupDeleteManagerCommand extends GroupCommand {

    public static String getCommandName() {
        return "group:delete_manager";
    }

    public static String getNotifyName() {
        return getCommandName() + "_notify";
    }

    private final List<Long> managerIds;

    private final long gid;

    public GroupDeleteManagerCommand(long gid, Long managerId) {
        super("delete_manager", "1.0");
        putHeader("gid", String.valueOf(gid));
        // The list always holds exactly one entry, the given managerId.
        managerIds = new ArrayList<>();
        managerIds.add(managerId);
        this.gid = gid;
    }

    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "delete_manager");
            if (null != managerIds) {
                for (Long id : managerIds) {
                    serializer.startTag(null, "manager");
                    serializer.attribute(null, "imid", Long.toString(id));
                    serializer.endTag(null, "manager");
                }
            }
            serializer.endTag(null, "delete_manager");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("GroupDeleteManagerCommand", "", e);
        }
        return writer.toString();
    }
}
