/*
 * Builds the topic add_member request. The constructor stores the topic and member list and writes
 * topic_id and topic_name headers. Later, buildBody serializes each member as a member element
 * with its imid, plus src_type and src_id when both are set. TopicCommand supplies the uid header
 * and passes buildBody's XML on as the content.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class AddMemberCommand extends TopicCommand {

    public final long topicId;
    public final String topicName;
    public final List<TopicMember> members;
    public final boolean isSilent;

    /**
     * 构造函数
     *
     * @param topicId 群ID
     * @param topicName 群名
     * @param members 群成员
     */
    public AddMemberCommand(long topicId,String topicName, List<TopicMember> members,boolean isSilent) {
        super("add_member", "3.2");
        this.topicId = topicId;
        this.topicName = topicName;
        this.members = members;
        this.isSilent =isSilent;
        // Runs after every field is assigned because initParams reads topicId and topicName.
        // Called earlier, it would send 0 and a null name.
        initParams();
    }

    private void initParams() {
        putHeader("topic_id", Long.valueOf(topicId).toString());
        // A null or blank name still produces a topic_name header, sent as an empty string, so the
        // header is always present.
        if(StringUtil.isNotBlank(topicName)){
            putHeader("topic_name", topicName);
        } else {
            putHeader("topic_name", "");
        }
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "add_member");
            // members must not be null, because a NullPointerException is not among the caught
            // types. An empty list gives just an empty add_member element.
            for (TopicMember member : members) {
                serializer.startTag(null, "member");
                serializer.attribute(null, "imid",
                        Long.valueOf(member.imid).toString());

                // Both values must be non-zero. For example, srcType 2 with srcId 0 writes only
                // the imid attribute.
                if (member.srcType!=0 && member.srcId != 0) {
                    serializer.attribute(null, "src_type",
                            Integer.valueOf(member.srcType).toString());
                    serializer.attribute(null, "src_id",
                            Long.valueOf(member.srcId).toString());
                    LogUtil.d("topicaddmembercommand", "imid->" + member.imid + "|src_type->" + member.srcType
                            + "|src_id->" + member.srcId);
                }

                serializer.endTag(null, "member");
            }

            serializer.endTag(null, "add_member");
            // endDocument closes any open tags and flushes into the StringWriter. If one of the
            // listed exceptions is caught, the partial text written so far is still returned.
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("TopicAddMemberCommand", "", e);
        }
        return writer.toString();
    }

    /**
     * 获取命令通知键
     *
     * @return 命令通知键
     */
    public static String getCommandKey() {
        return "topic:add_member";
    }

    public static String getNotifyKey() {
        return getCommandKey() + "_notify";
    }
}
