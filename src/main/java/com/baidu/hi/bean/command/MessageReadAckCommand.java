/*
 * Acknowledges read messages. Each MessageRef becomes an ack element inside msg_read_ack, carrying
 * its type, chat id, s_msgid2 and s_basemsgid. The method name comes from one private helper
 * shared by the constructor and commandKey, so the two always agree.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.MessageRef;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 离线消息ack命令.
 */
public class MessageReadAckCommand extends BaseCommand {
    private final List<MessageRef> ackMessages;


    public MessageReadAckCommand(List<MessageRef> ackMessages) {
        super(getMethod(), "1.0");
        this.ackMessages = ackMessages;
    }

    private static String getMethod() {
        return "msg_read_ack";
    }

    public static String commandKey() {
        // Joins the inherited command name and the method with a colon; the notify key appends
        // "_notify".
        return getCommand() + ":" + getMethod();
    }

    public static String notifyCommandKey() {
        return commandKey() + "_notify";
    }

    @Override
    protected String buildContent() {
        String xml = null;
        // A null or empty list makes the method return null, so no body is produced at all.
        if (ackMessages != null && ackMessages.size() != 0) {
            final XmlSerializer serializer = Xml.newSerializer();
            final StringWriter writer = new StringWriter();
            try {
                serializer.setOutput(writer);
                serializer.startTag(null, "msg_read_ack");
                for (MessageRef ref : ackMessages) {
                    serializer.startTag(null, "ack");
                    serializer.attribute(null, "type", String.valueOf(ref.type));
                    // Type 1 uses the sender id as chat_id; every other type uses roomId.
                    if (ref.type == 1) {
                        serializer.attribute(null, "chat_id", String.valueOf(ref.from));
                    } else {
                        serializer.attribute(null, "chat_id", String.valueOf(ref.roomId));
                    }
                    // sessionId fills s_msgid2 and msgId fills s_basemsgid.
                    serializer.attribute(null, "s_msgid2", String.valueOf(ref.sessionId));
                    serializer.attribute(null, "s_basemsgid", String.valueOf(ref.msgId));
                    serializer.endTag(null, "ack");
                }
                serializer.endTag(null, "msg_read_ack");
                serializer.endDocument();
            } catch (IllegalArgumentException | IOException | IllegalStateException e) {
                LogUtil.e("MessageReadAckCommand", "", e);
            }

            // The string is taken before the writer is closed. After a failure above, it holds
            // whatever was written so far.
            xml = writer.toString();
            IoUtils.closeQuietly(writer);
            LogUtil.d("MessageReadAckCommand", "msg_read_ack --- xml = " + xml);
        }
        return xml;
    }
}
