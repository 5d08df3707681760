/*
 * Builds the body of a contact_delete request as one XML element that carries the contact's chat
 * type, latest base message id and chat id. It also supplies the command and notify names used to
 * match the request and its pushed result. The contact is fixed at construction and is read only
 * when buildContent runs.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.Conversation;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 命令中心向后台发起的contact_delete命令类
 *
 */
public class ContactDeleteCommand extends BaseCommand {
    /**
     * 待删除的联系人
     */
    private final Conversation contact;

    /**
     * contact_delete命令的构造函数
     *
     * @param contact 待删除的联系人
     */
    public ContactDeleteCommand(final Conversation contact) {
        super("contact_delete", "1.0");
        this.contact = contact;
    }

    /**
     * 构造content部分
     *
     * @return String 待删除会话的类型、最新消息id和会话id
     */
    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            // A null contact writes no element, so only the document end is emitted.
            if (contact != null) {
                serializer.startTag(null, "contact_delete");
                serializer.attribute(null, "chat_type", String.valueOf(contact.getChatType()));
                serializer.attribute(null, "contact_latest_s_basemsgid", String.valueOf(contact.getLatestBaseMsgId()));
                serializer.attribute(null, "chat_id", String.valueOf(contact.getChatId()));
                serializer.endTag(null, "contact_delete");
            }
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // Serializer errors are logged, and the text written before the failure is still
            // returned.
            LogUtil.e("ConvDeleteCommand", "", e);
        }
        // The text is taken before closeQuietly runs on the writer.
        final String content = writer.toString();

        IoUtils.closeQuietly(writer);
        return content;
    }

    /**
     * 会话删除命令名称
     *
     * @return String
     */
    public static String getCommandName() {
        return BaseCommand.getCommand() + ":contact_delete";
    }

    /**
     * 会话删除结果码返回 server 推送
     *
     * @return String
     */
    public static String getNotifyName() {
        // Appends "_notify" to the command name above, so the notify name always extends it.
        return getCommandName() + "_notify";
    }
}
