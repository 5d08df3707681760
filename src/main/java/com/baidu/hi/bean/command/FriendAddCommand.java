/*
 * Sends a friend add request. The verification url, time, period and code go out as headers at
 * construction. buildContent then writes an add_friend element with the truncated server time, the
 * target imid, team "0" and the request note. The command and notify names are fixed literals, and
 * the notify name is "friend:add_notify".
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 命令中心向后台发起的friend:add命令类 添加好友
 * 
 */
public class FriendAddCommand extends FriendCommand {

    /**
     * 待添加的好友的imid(标志联系人唯一的id)
     */
    public final long imid;
    /**
     * 请求留言
     * */
    private final String requestNote;
    /**
     * 请求验证地址
     */
    private final String verifyUrl;
    /**
     * 验证创建时间
     */
    private final String verifyTime;
    /**
     * 验证地址有效期
     */
    private final String verifyPeriod;
    /**
     * 验证串
     */
    private final String verifyCode;

    /**
     * 构造函数
     */
    public FriendAddCommand(long imid, String requestNote, String url, String time, String period, String code) {
        super("add", "1.2");
        verifyUrl = url;
        verifyTime = time;
        verifyPeriod = period;
        verifyCode = code;
        this.imid = imid;
        this.requestNote = requestNote;
        // All four verification fields are assigned before this call because addVerifyAttributes
        // reads them; calling it earlier would pass nulls to the headers.
        addVerifyAttributes();
    }

    /**
     * 增加验证属性，包括验证地址、验证地址有效期、验证串以及创建时间
     */
    private void addVerifyAttributes() {
        putHeader("v_url", verifyUrl);
        putHeader("v_time", verifyTime);
        putHeader("v_period", verifyPeriod);
        putHeader("v_code", verifyCode);
    }

    /**
     * 构造content部分
     * 
     * @return 发给后台的内容
     */
    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "add_friend");
            // Uses the same ten-digit cut of the server time as the add_ack command, so
            // 1234567890123 becomes "1234567890".
            serializer.attribute(null, "time",
                    Long.toString(ServerTimeLogic.getInstance().getServerTime()).substring(0, 10));
            serializer.attribute(null, "imid", "" + imid);
            serializer.attribute(null, "team", "0");
            // When hasNonBlankText rejects the note, an empty request_note is written, so the
            // attribute is always present.
            if (StringUtil.hasNonBlankText(requestNote)) {
                serializer.attribute(null, "request_note", requestNote);
            } else {
                serializer.attribute(null, "request_note", "");
            }
            serializer.endTag(null, "add_friend");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // Serializer errors are logged, and the partial text is returned.
            LogUtil.e("FriendAddCommand", "", e);
        }

        return writer.toString();
    }

    public static String getCommandName() {
        return "friend:add";
    }

    /**
     * 添加好友回包
     * */
    public static String getNotifyName() {
        return getCommandName() + "_notify";
    }
}
