/*
 * Builds a group:add_manager request for one group. The gid goes out as a header, and the content
 * is an add_manager element with one manager child per imid in the list. The constructor puts
 * exactly one new manager in the list, so the content has one child. The notify name is
 * "group:add_manager_notify".
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 命令中心向后台发送的group:add_manager命令类
 * 
 */
public class GroupAddManagerCommand extends GroupCommand {
    /**
     * 群组的id
     */
    private final long gid;
    /**
     * 具有管理员身份的成员imid列表
     */
    private final List<Long> managerIds;

    /**
     * 构造add_manager命令
     * 
     * @param gid 群组id
     * @param newManagerId 新增管理员id
     */
    public GroupAddManagerCommand(long gid, Long newManagerId) {
        super("add_manager", "1.0");
        putHeader("gid", String.valueOf(gid));
        managerIds = new ArrayList<Long>();
        managerIds.add(newManagerId);
        this.gid = gid;
    }

    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "add_manager");
            if (managerIds != null) {
                // Example: gid 100 and manager 7 give the header gid "100" and the content
                // <add_manager><manager imid="7" /></add_manager>.
                for (long id : managerIds) {
                    serializer.startTag(null, "manager");
                    serializer.attribute(null, "imid", Long.toString(id));
                    serializer.endTag(null, "manager");
                }

            }

            serializer.endTag(null, "add_manager");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // Serializer errors are logged, and the partial text is returned.
            LogUtil.e("GroupAddManagerCommand", "", e);
        }

        return writer.toString();
    }

    /**
     * 添加管理员命令名称
     * @return String
     */
    public static String getCommandName() {
        return "group:add_manager";
    }

    /**
     * 添加管理员 push
     * @return String
     */
    public static String getNotifyName() {
        return getCommandName() + "_notify";
    }
}
