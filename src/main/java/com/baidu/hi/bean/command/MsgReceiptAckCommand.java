/*
 * Acknowledges a received read receipt with a msg_receipt_ack body built from the MessageRef:
 * message type, chat id, session id and message id. The ChatInformation is only stored and handed
 * back by its getter; buildContent uses it just to decide whether any body is produced. The
 * command key and a notify key with a _notify suffix are exposed statically.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MessageRef;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 回执消息发送指令
 * 回执msg_receipt_ack的ack
 */
public class MsgReceiptAckCommand extends BaseCommand {

    private final MessageRef receipt;

    private final ChatInformation chatInformation;

    /**
     * 构造器
     *
     * @param receipt 回执消息指令
     */
    public MsgReceiptAckCommand(MessageRef receipt, ChatInformation chatInformation) {
        super("msg_receipt_ack", "1.0");
        this.receipt = receipt;
        this.chatInformation = chatInformation;
    }

    /**
     * @return 会话信息
     */
    public ChatInformation getChatInformation() {
        return chatInformation;
    }

    /**
     * @return receipt 获取回执消息对象
     */
    public MessageRef getMsgReceipt() {
        return receipt;
    }

    @Override
    protected String buildContent() {
        // If either the receipt or the chat information is null, no XML is built and the body is
        // null.
        if (null != receipt && null != chatInformation) {

            XmlSerializer xml = Xml.newSerializer();
            StringWriter sw = new StringWriter();
            try {
                xml.setOutput(sw);
                xml.startTag(null, "msg_receipt_ack");
                xml.startTag(null, "ack");
                xml.attribute(null, "type", String.valueOf(receipt.type));

                //个人
                if (receipt.type == 1) {
                    // Type 1 uses the sender uid as chat id, and every other type uses roomId; for
                    // example type 1 from uid 5 gives chat_id 5.
                    xml.attribute(null, "chat_id", String.valueOf(receipt.from));
                } else {//群
                    xml.attribute(null, "chat_id", String.valueOf(receipt.roomId));
                }

                // The session id is sent as s_msgid2 and the message id as s_basemsgid.
                xml.attribute(null, "s_msgid2", String.valueOf(receipt.sessionId));
                xml.attribute(null, "s_basemsgid", String.valueOf(receipt.msgId));
                xml.endTag(null, "ack");
                xml.endTag(null, "msg_receipt_ack");
                xml.endDocument();
            } catch (IllegalArgumentException | IOException | IllegalStateException e) {
                // Serializer errors are logged, and the partial text is still returned.
                LogUtil.e("MsgReceiptAckCommand", "", e);
            }

            String xmlStr = sw.toString();
            IoUtils.closeQuietly(sw);
            LogUtil.d("MsgReceiptAckCommand", "msg_receipt_ack --- xml = " + xmlStr);
            return xmlStr;
        }
        return null;
    }

    public static String getCommandKey() {
        return getCommand() + ":msg_receipt_ack";
    }

    public static String getNotifyKey() {
        return getCommandKey() + "_notify";
    }
}
