/*
 * Reports users removed from pin events. buildContent writes one item element per UserDelItem,
 * with its chat id, chat type and uuid, inside a list element. UserDelItem is a plain holder whose
 * public fields callers fill in before passing the list to the constructor.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class PinEventUserDelCommand extends PinBaseCommand {

    private final List<UserDelItem> users;

    public PinEventUserDelCommand(List<UserDelItem> users) {
        super("event_user_del", "1.0");
        this.users = users;
    }

    @Override
    protected String buildContent() {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        try {
            xml.setOutput(sw);
            xml.startTag(null, "list");
            // users must be non-null, and an empty list gives an empty list element. A null uuid
            // is written as the text "null" through String.valueOf.
            for (UserDelItem user: users) {
                xml.startTag(null, "item");
                xml.attribute(null, "chat_id", String.valueOf(user.chatId));
                xml.attribute(null, "chat_type", String.valueOf(user.chatType));
                xml.attribute(null, "uuid", String.valueOf(user.uuid));
                xml.endTag(null, "item");
            }
            xml.endTag(null, "list");
            xml.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("PinEventUserDelCommand", "", e);
        }
        String xmlStr = sw.toString();
        IoUtils.closeQuietly(sw);
        return xmlStr;
    }

    public static String getCommandKey() {
        return "pin:event_user_del";
    }

    /**
     * 删除的用户信息
     */
    public static class UserDelItem {
        public long chatType;
        public long chatId;
        public String uuid;
    }
}
