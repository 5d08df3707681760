/*
 * Builds the add_ack reply to a friend request as one element holding the current server time cut
 * to ten digits, the agree value and the requester's imid. The friend module and the uid header
 * come from FriendCommand.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.LogUtil;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 命令中心向后台发起的friend:add_ack命令类 添加好友
 *
 */
public class FriendAddAckCommand extends FriendCommand {

    /**
     * 待添加的好友的imid(标志联系人唯一的id)
     */
    private final long imId;
    /**
     * 是否同意
     * */
    public final int agree;

    /**
     * 构造函数
     */
    public FriendAddAckCommand(int agree, long imId) {
        super("add_ack", "1.0");
        this.agree = agree;
        this.imId = imId;
    }

    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "add_ack");
            // Keeps only the first ten digits of the server time, so a value such as 1234567890123
            // is written as "1234567890".
            serializer.attribute(null, "time",
                    Long.toString(ServerTimeLogic.getInstance().getServerTime()).substring(0, 10));
            serializer.attribute(null, "agree", String.valueOf(agree));
            serializer.attribute(null, "imid", String.valueOf(imId));
            serializer.endTag(null, "add_ack");
            serializer.endDocument();
        } catch (Exception e) {
            // Any exception is logged, and the text written before it is returned.
            LogUtil.e("FriendAddAckCommand", "", e);
        }
        return writer.toString();
    }

    public static String getCommandName() {
        return "friend:add_ack";
    }
}
