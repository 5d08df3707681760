/*
 * Changes either a topic's name or its water_mark through set_info. Each constructor fills one of
 * the two and leaves the other at its default, null or -1. buildBody writes only the attributes
 * whose value is set, inside a set_info element that repeats the topic id. The body comes from the
 * project's XmlSerializerImpl rather than the platform serializer.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

import com.baidu.hi.xml.XmlSerializerImpl;

public class SetTopicInfoCommand extends TopicCommand {

    public final long topicId;

    /**
     * Public and not final. buildBody reads it when called, so a later assignment changes the
     * body.
     */
    public String topicName = null;

    /**
     * -1 marks no water mark; any value of 0 or above is sent.
     */
    private int waterMark = -1;

    /**
     * 构造函数
     *
     * @param topicId 群ID
     * @param topicName 群名
     */
    public SetTopicInfoCommand(long topicId, String topicName) {
        super("set_info", "3.1");
        this.topicId = topicId;
        this.topicName = topicName;
        initParams();
    }

    public SetTopicInfoCommand(long topicId, int waterMark) {
        super("set_info", "3.1");
        this.topicId = topicId;
        this.waterMark = waterMark;
        initParams();
    }

    private void initParams() {
        putHeader("topic_id", Long.valueOf(topicId).toString());
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = new XmlSerializerImpl();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "set_info");
            serializer.attribute(null, "topic_id", Long.valueOf(topicId).toString());
            serializer.startTag(null, "topic");

            // A blank name is skipped, so the name constructor given a blank name yields an empty
            // topic element.
            if (StringUtil.hasNonBlankText(topicName)) {
                serializer.attribute(null, "name", topicName);
            }

            // Example: SetTopicInfoCommand(5, 0) writes topic_id="5" on set_info and
            // water_mark="0" on topic, with no name attribute.
            if (waterMark >= 0) {
                serializer.attribute(null, "water_mark", String.valueOf(waterMark));
            }

            serializer.endTag(null, "topic");
            serializer.endTag(null, "set_info");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("TopicSetInfoCommand", "", e);
        }
        return writer.toString();
    }

    /**
     * 获取命令通知键
     *
     * @return 命令通知键
     */
    public static String getCommandKey() {
        return "topic:set_info";
    }

    public static String getNotifyKey() {
        return getCommandKey() + "_notify";
    }

    public static String getServerModifyNotifyKey() {
        return "topic:server_modify_info_notify";
    }

    public String getTopicName() {
        return topicName;
    }

    public int getWaterMark() {
        return waterMark;
    }
}
