/*
 * Asks to join a group. The constructor stores the gid, the note and the image-verification
 * fields, and fillParams copies the gid and the four verification values into headers.
 * buildContent then writes a join_group element with a seconds timestamp and the request note. The
 * static keys give "group:join" and "group:join_notify".
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 加群命令
 * 
 */
public class GroupJoinCommand extends GroupCommand {

    private final String verifyUrl;
    private final String verifyTime;
    private final String verifyPeriod;
    private final String verifyCode;
    private final long gid;
    private final String requestNote;

    public static String commandKey() {
        return "group:" + "join";
    }

    public static String notifyCommandKey() {
        return commandKey() + "_notify";
    }

    /**
     * 构造方法.
     * 
     * @param gid
     *            被申请群的gid
     * @param requestNote
     *            加群请求时的自定义信息
     * @param verifyUrl
     *            图片验证码url
     * @param verifyTime
     *            图片验证码生成的时间
     * @param verifyPeriod
     *            图片验证码的有效期的描述
     * @param verifyCode
     *            图片验证码的控件内容
     */
    public GroupJoinCommand(final long gid, final String requestNote, final String verifyUrl,
            final String verifyTime,
            final String verifyPeriod, final String verifyCode) {
        super("join", "1.0");

        this.verifyUrl = verifyUrl;
        this.verifyTime = verifyTime;
        this.verifyPeriod = verifyPeriod;
        this.verifyCode = verifyCode;
        this.gid = gid;
        this.requestNote = requestNote;
        // fillParams reads the fields, so it has to run after all of them are assigned.
        fillParams();
    }

    /**
     * Every verification header is put without a blank check, unlike the transfer command, which
     * skips blank values.
     */
    private void fillParams() {
        this.putHeader("gid", String.valueOf(this.gid));
        this.putHeader("v_url", this.verifyUrl);
        this.putHeader("v_time", this.verifyTime);
        this.putHeader("v_period", this.verifyPeriod);
        this.putHeader("v_code", this.verifyCode);
    }

    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startTag(null, "join_group");
            // Keeps the first ten characters of the millisecond clock. For a 13-digit value this
            // drops the last three digits, leaving whole seconds.
            serializer.attribute(null, "time", String.valueOf(System.currentTimeMillis()).substring(0, 10));
            // When the note has no non-blank text by StringUtil's test, an empty request_note is
            // written, so the attribute is present either way.
            if (StringUtil.hasNonBlankText(requestNote)) {
                serializer.attribute(null, "request_note", requestNote);
            } else {
                serializer.attribute(null, "request_note", "");
            }

            serializer.endTag(null, "join_group");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("FriendAddCommand", "", e);
        }
        return writer.toString();
    }
}
