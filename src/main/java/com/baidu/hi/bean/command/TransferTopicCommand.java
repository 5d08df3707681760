/*
 * Hands a topic to another member with transfer. A topic_id header is set in the constructor, and
 * the body is a transfer element naming the acceptor.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class TransferTopicCommand extends TopicCommand {

    private final long topicId;//群号

    private final long acceptorId;//受让人ID


    /**
     * 构造函数
     */
    public TransferTopicCommand(long topicId, long acceptorId) {
        super("transfer", "3.1");
        this.topicId = topicId;
        this.acceptorId = acceptorId;
        putHeader("topic_id", String.valueOf(topicId));
    }


    @Override
    protected String buildBody() throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startTag(null, "transfer");
        // An acceptorId of 0 or less omits the attribute, giving an empty transfer element.
        // acceptorId 42 writes acceptor="42".
        if (acceptorId > 0) {
            serializer.attribute(null, "acceptor", String.valueOf(acceptorId));
        }
        serializer.endTag(null, "transfer");
        serializer.endDocument();
        return writer.toString();
    }

    /**
     * 获取命令通知键
     *
     * @return 命令通知键
     */
    public static String getCommandKey() {
        return "topic:transfer";
    }

    public static String getNotifyKey() {
        return getCommandKey() + "_notify";
    }
}
