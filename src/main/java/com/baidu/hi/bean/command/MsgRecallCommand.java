/*
 * Builds a msg_cancel request that recalls one sent message, identified by message type, chat id
 * and the two message ids read from the ChatInformation. The constructor logs the chat it
 * receives, and buildContent logs the finished XML before returning it.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 撤销消息发送指令
 */
public class MsgRecallCommand extends BaseCommand {

    private final ChatInformation chatInformation;

    public MsgRecallCommand(ChatInformation chatInformation) {
        super("msg_cancel", "1.0");
        this.chatInformation = chatInformation;
        LogUtil.i("MsgRecallCommand", "MsgRecallCommand::" + chatInformation);
    }

    @Override
    protected String buildContent() {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        try {
            xml.setOutput(sw);
            xml.startTag(null, "msg_cancel");
            xml.startTag(null, "cancel");
            xml.attribute(null, "type", String.valueOf(chatInformation.getMsgType()));
            // For example, to=0 with oppositeUid 42 gives chat_id 42, while to=7 gives chat_id 7
            // whatever the opposite uid is.
            long to = chatInformation.to;
            // to 为0时使用对方uid
            long chatId = to != 0 ? to : chatInformation.oppositeUid;
            xml.attribute(null, "chat_id", String.valueOf(chatId));
            xml.attribute(null, "s_msgid2", String.valueOf(chatInformation.msgKey2));
            xml.attribute(null, "s_basemsgid", String.valueOf(chatInformation.getMsgKeyOne()));
            xml.endTag(null, "cancel");
            xml.endTag(null, "msg_cancel");
            xml.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // Serializer errors are printed and not rethrown, so a partial or empty body can be
            // returned.
            e.printStackTrace();
        }

        String xmlStr = sw.toString();
        // The writer is closed only after its text has been copied into xmlStr.
        IoUtils.closeQuietly(sw);
        LogUtil.d("MsgRecallCommand", "createCommandBody::msg_cancel --- xml = " + xmlStr);
        return xmlStr;
    }

    public static String getCommandKey() {
        return getCommand() + ":msg_cancel";
    }

    public static String getNotifyKey() {
        return getCommandKey() + "_notify";
    }
}
