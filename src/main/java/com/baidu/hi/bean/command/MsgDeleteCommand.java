/*
 * Builds a msg_delete request with one delete element per chat, each giving the message type, the
 * chat id and the two message ids. The constructor writes platform=8 directly into the headers
 * map. buildContent copies the XML text out of the writer and then closes it.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.IoUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class MsgDeleteCommand extends BaseCommand {

    private final List<ChatInformation> chatInformations;

    public MsgDeleteCommand(List<ChatInformation> chatInformations) {
        super("msg_delete", "1.0");
        this.chatInformations = chatInformations;
        headers.put("platform", String.valueOf(8));
    }

    @Override
    protected String buildContent() {

        XmlSerializer xml = Xml.newSerializer();
        StringWriter sw = new StringWriter();

        try {
            xml.setOutput(sw);
            xml.startTag(null, "msg_delete");
            // A null list still yields an empty msg_delete element, and null entries in the list
            // are skipped instead of breaking the whole body.
            if (chatInformations != null) {
                for (int i = 0; i < chatInformations.size(); i++) {
                    ChatInformation chat = chatInformations.get(i);
                    if (chat != null) {
                        xml.startTag(null, "delete");
                        xml.attribute(null, "type", String.valueOf(chat.getMsgType()));
                        xml.attribute(null, "chat_id", String.valueOf(chat.to));
                        xml.attribute(null, "s_msgid2", String.valueOf(chat.msgKey2));
                        xml.attribute(null, "s_basemsgid", String.valueOf(chat.getMsgKeyOne()));
                        xml.endTag(null, "delete");
                    }
                }
            }

            xml.endTag(null, "msg_delete");
            xml.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // Errors are only printed, and the text written up to that point is still returned as
            // the body.
            e.printStackTrace();
        }

        String xmlStr = sw.toString();
        // The text is copied out before closing, so closing the writer cannot lose the body.
        IoUtils.closeQuietly(sw);

        return xmlStr;
    }

    public static String getCommandKey() {
        return getCommand() + ":msg_delete";
    }

    public static String getNotifyKey() {
        return getCommandKey() + "_notify";
    }
}
