/*
 * Records a chat's top flag and top time through user set_vip. The headers carry the current
 * account's imid as uid and a fixed vip_type, and the body is one vip_info element built from the
 * ChatTopInfo.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SetVipCommand extends UserCommand{

    private final ChatTopInfo chat;

    /**
     * chat must not be null, because buildBody dereferences it and a NullPointerException is not
     * caught there.
     */
    public SetVipCommand(ChatTopInfo chat) {
        super("set_vip", "1.1");
        this.chat = chat;
        initParams();
    }

    private void initParams() {
        putHeader("uid", String.valueOf(AccountUtil.getInstance().getImid()));
        putHeader("vip_type", "1");
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "vip_info");
            // Concatenating with "" turns each getter's value into its string form, whatever its
            // type.
            serializer.attribute(null, "chat_id", "" + chat.getChatId());
            serializer.attribute(null, "chat_type", "" + chat.getChatType());
            serializer.attribute(null, "is_set", "" + chat.getTop());
            serializer.attribute(null, "set_time", "" + chat.getTopTime());
            serializer.endTag(null, "vip_info");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("MessageTopCommand", "", e);
        }
        return writer.toString();
    }
    /**
     * 获取命令通知键
     *
     * @return 命令通知键
     */
    public static String getCommandKey() {
        return "user:set_vip";
    }

    public static String getNotifyKey() {
        // The notify key has a "_notify2" suffix, giving "user:set_vip_notify2".
        return getCommandKey() + "_notify2";
    }
}
