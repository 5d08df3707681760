/*
 * Sets a topic's message scheme with set_msg_scheme. The topic id travels as a header, and the
 * scheme number goes in a single msg_scheme element body.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SetMsgSchemeCommand extends TopicCommand {

    public final long topicId;
    public final int scheme;

    /**
     * 构造函数
     */
    public SetMsgSchemeCommand(long topicId, int scheme) {
        super("set_msg_scheme", "3.2");
        this.topicId = topicId;
        this.scheme = scheme;
        initParams();
    }

    private void initParams() {
        putHeader("topic_id", Long.valueOf(topicId).toString());
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "msg_scheme");
            // The scheme int is written as decimal text, so scheme 2 gives a msg_scheme element
            // with scheme="2".
            serializer.attribute(null, "scheme", Integer.valueOf(scheme).toString());
            serializer.endTag(null, "msg_scheme");
            // endDocument closes and flushes. After a caught exception, the text written so far is
            // returned.
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("GroupSetMsgSchemeCommand", "", e);
        }
        return writer.toString();
    }

    /**
     * 获取命令通知键
     *
     * @return 命令通知键
     */
    public static String getCommandKey() {
        return "topic:set_msg_scheme";
    }

    public static String getNotifyKey() {
        // Among the topic commands here that define a notify key, this is the only one not formed
        // as command key plus "_notify"; it is the fixed "topic:personal_notify".
        return "topic:personal_notify";
    }
}
