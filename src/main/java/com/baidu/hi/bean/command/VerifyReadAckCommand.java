/*
 * Builds the acknowledgement that system verification messages were read. It writes one ack per
 * message with the sender uid, verification type, message id and base message id.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.utils.LogUtil;

import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class VerifyReadAckCommand extends ProtocolCommand {

    private final long uid;

    private final List<SysMessage> messageList;

    public VerifyReadAckCommand(long uid, List<SysMessage> messageList) {
        super("msg", "verify_read_ack", "1.0");
        this.uid = uid;
        this.messageList = messageList;
    }

    @Override
    protected String buildContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "verify_read_ack");
            // An empty list produces a verify_read_ack element with no ack children, and every ack
            // repeats the same uid as from.
            for (SysMessage message : messageList) {
                serializer.startTag(null, "ack");

                serializer.attribute(null, "from", String.valueOf(uid));
                serializer.attribute(null, "type",
                        String.valueOf(message.getVerType()));
                serializer.attribute(null, "last_vid",
                        String.valueOf(message.getId()));
                serializer.attribute(null, "last_s_basemsgid",
                        String.valueOf(message.getBaseMsgId()));

                serializer.endTag(null, "ack");
            }
            serializer.endTag(null, "verify_read_ack");
            serializer.endDocument();
        } catch (Exception e) {
            LogUtil.e("VerifyReadAckCommand", "", e);
        }
        return writer.toString();
    }

    public static String getCommandName() {
        return "msg:verify_read_ack";
    }

    /**
     * Derives the notification name by appending _notify, giving msg:verify_read_ack_notify.
     */
    public static String getNotifyCommandName() {
        return getCommandName() + "_notify";
    }
}
