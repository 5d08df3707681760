/*
 * Builds the topic delete_member request. The constructor writes topic_id and topic_name headers,
 * and buildBody lists each removed member as a member element carrying only its imid.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class DeleteMemberCommand extends TopicCommand {

    public final List<TopicMember> members;
    public final long topicId;
    private final String topicName;

    /**
     * 构造函数
     */
    public DeleteMemberCommand(long topicId, String topicName, List<TopicMember> members) {
        super("delete_member", "1.0");
        this.members = members;
        this.topicId = topicId;
        this.topicName = topicName;
        // Called last because it reads topicId and topicName.
        initParams();
    }

    private void initParams() {
        putHeader("topic_id", Long.valueOf(topicId).toString());
        // Unlike the add and quit commands, the name is passed through with no blank check,
        // exactly as the caller gave it.
        putHeader("topic_name", topicName);
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "delete_member");
            // members must not be null, because a NullPointerException is not caught. An empty
            // list gives an empty delete_member element. Ids 7 and 9 give two member elements with
            // imid "7" and "9".
            for (TopicMember member : members) {
                serializer.startTag(null, "member");
                serializer.attribute(null, "imid", Long.toString(member.imid));
                serializer.endTag(null, "member");
            }
            serializer.endTag(null, "delete_member");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("TopicDeleteMemberCommand", "", e);
        }
        return writer.toString();
    }

    /**
     * 获取命令通知键
     *
     * @return 命令通知键
     */
    public static String getCommandKey() {
        return "topic:delete_member";
    }

    public static String getNotifyKey() {
        return getCommandKey() + "_notify";
    }
}
