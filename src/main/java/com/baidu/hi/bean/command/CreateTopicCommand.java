/*
 * Builds the topic create request. Optional verification values become v_url, v_time, v_period and
 * v_code headers only when non-blank. buildBody writes a create_topic document containing a
 * topic_info element (the chosen name and inner_topic) and a member_set of member elements. The
 * name falls back from topicName to altName to a string-resource default. isXmlSafe
 * test-serializes a candidate name, so a value the serializer would reject is replaced by the
 * default rather than breaking the body.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.TopicMember;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class CreateTopicCommand extends TopicCommand {

    /**
     * 验证地址
     */
    private final String vUrl;
    /**
     * 验证时间
     */
    private final String vTime;

    /**
     * 验证PERIOD
     */
    private final String vPeriod;

    /**
     * 验证编码
     */
    private final String vCode;
    /**
     * 群组名
     */
    private final String topicName;
    /**
     * 群组备注名
     */
    public final String altName;
    /**
     * inner_topic 属性值
     */
    private final long innerTopic;

    public final List<TopicMember> members;

    /**
     * 构造函数
     *
     * @param topicName 群组名
     * @param altName 群组备注名
     * @param innerTopic inner_topic 属性值
     * @param vUrl 验证地址
     * @param vTime 验证时间
     * @param vPeriod 验证PERIOD
     * @param vCode 验证编码
     * @param members 群成员
     */
    public CreateTopicCommand(String topicName, String altName, long innerTopic, String vUrl, String vTime, String vPeriod, String vCode, List<TopicMember> members) {
        super("create", "3.1");
        this.vUrl = vUrl;
        this.vTime = vTime;
        this.vPeriod = vPeriod;
        this.vCode = vCode;
        this.topicName = topicName;
        this.altName = altName;
        this.innerTopic = innerTopic;
        this.members = members;
        // initParams reads the v* fields, so it must run after they are set.
        initParams();
    }

    private void initParams() {
        // Blank or null verification values are left out entirely rather than sent empty.
        if (StringUtil.isNotBlank(vUrl)) {
            putHeader("v_url", vUrl);
        }

        if (StringUtil.isNotBlank(vTime)) {
            putHeader("v_time", vTime);
        }

        if (StringUtil.isNotBlank(vPeriod)) {
            putHeader("v_period", vPeriod);
        }

        if (StringUtil.isNotBlank(vCode)) {
            putHeader("v_code", vCode);
        }
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "create_topic");

            serializer.startTag(null, "topic_info");

            // Name choice works like this: topicName "Dev" wins; with topicName blank and altName
            // "Ops", "Ops" is used; with both blank, the topic_default_name string is used. In the
            // first two cases, a value failing isXmlSafe is also replaced by that default, so a
            // name attribute is always written.
            if (StringUtil.hasNonBlankText(topicName)) {
                if (isXmlSafe("name", topicName)) {
                    serializer.attribute("", "name", topicName);
                } else {
                    serializer.attribute("", "name", HiApplication.context.getString(R.string.topic_default_name));
                }
            }else if(StringUtil.hasNonBlankText(altName)){
                if(isXmlSafe("name", altName)) {
                    serializer.attribute("", "name", altName);
                } else {
                    serializer.attribute("", "name", HiApplication.context.getString(R.string.topic_default_name));
                }
            } else {
                serializer.attribute(null, "name", HiApplication.context.getString(R.string.topic_default_name));
            }
            // inner_topic is written as its decimal long value, including 0.
            serializer.attribute(null, "inner_topic", String.valueOf(innerTopic));
            serializer.endTag(null, "topic_info");

            serializer.startTag(null, "member_set");
            // A null member list is tolerated here and produces an empty member_set element.
            if (members != null) {
                for (TopicMember member : members) {
                    serializer.startTag(null, "member");
                    serializer.attribute(null, "imid", Long.valueOf(member.imid).toString());
                    // src_type and src_id are added only when both are non-zero, the same rule as
                    // in add_member requests.
                    if (member.srcType!=0 && member.srcId != 0) {
                        serializer.attribute(null, "src_type",
                                Integer.valueOf(member.srcType).toString());
                        serializer.attribute(null, "src_id",
                                Long.valueOf(member.srcId).toString());
                        LogUtil.d("topiccreatecommand", "imid->" + member.imid + "|src_type->" + member.srcType
                                + "|src_id->" + member.srcId);
                    }
                    serializer.endTag(null, "member");
                }
            }
            serializer.endTag(null, "member_set");

            serializer.endTag(null, "create_topic");
            // endDocument closes open tags and flushes into the writer. If a listed exception is
            // caught, whatever was written before it is returned.
            serializer.endDocument();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            LogUtil.e("TopicCreateCommand", "", e);
        }
        return writer.toString();
    }

    /**
     * 试写一个属性，判断该值能否被序列化为XML
     */
    private static boolean isXmlSafe(String name, String value) {

        // Starts true and becomes false only when the trial serialization throws.
        boolean result = true;
        StringWriter xmlWriter = new StringWriter();
        try {
            // A separate serializer and throwaway writer are used, so a failed attempt leaves the
            // real body serializer untouched.
            XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
            serializer.setOutput(xmlWriter);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "root");
            serializer.attribute("", name, value);
            serializer.endTag("", "root");

            serializer.endDocument();

        } catch (Throwable e) {
            LogUtil.e("TopicCreateCommand", "", e);
            result = false;
        } finally {

            try {
                // StringWriter.close has no effect, and its declared IOException is only printed,
                // so the result is decided by the try block alone.
                xmlWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 获取命令通知键
     *
     * @return 命令通知键
     */
    public static String getCommandKey() {
        return "topic:create";
    }

    /**
     * 获取命令通知键
     *
     * @return 命令通知键
     */
    public static String getNotifyKey() {
        return getCommandKey() + "_notify";
    }
}
