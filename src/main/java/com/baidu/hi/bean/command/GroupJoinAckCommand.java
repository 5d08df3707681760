/*
 * Answers a request to join a group. The gid goes in a header, and buildContent writes one
 * join_ack element. That element holds the send time, the applicant's imid, the agree value and
 * the sequence id of the request being answered.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 同意一个人进群申请命令.
 * 
 */
public class GroupJoinAckCommand extends GroupCommand {
    private final long imid;
    public final int reqSeqId;
    public final int agree;
    public final long gid;

    public static String commandKey() {
        return "group:" + "join_ack";
    }

    /**
     * Notification key "group:join_ack_notify".
     */
    public static String notifyCommandKey() {
        return commandKey() + "_notify";

    }

    /**
     * 构造方法.
     * 
     * @param auId
     *            用户id
     * @param gid
     *            群id
     * @param imid
     *            申请人id
     * @param agree
     *            是否同意
     * @param reqSeqId
     *            请求跟踪id
     */
    public GroupJoinAckCommand(long auId, final long gid, final long imid, final int agree, final int reqSeqId) {
        super("join_ack", "1.0");

        this.gid = gid;
        this.imid = imid;

        this.agree = agree;
        this.reqSeqId = reqSeqId;

        this.putHeader("gid", String.valueOf(this.gid));
    }

    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startTag(null, "join_ack");

            // The time is the current millisecond clock at the moment buildContent runs, not at
            // construction, so repeated calls can give different values.
            serializer.attribute(null, "time", "" + System.currentTimeMillis());
            serializer.attribute(null, "imid", String.valueOf(this.imid));
            serializer.attribute(null, "agree", String.valueOf(this.agree));
            serializer.attribute(null, "req_seq_id", String.valueOf(this.reqSeqId));

            serializer.endTag(null, "join_ack");

            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("GroupSysMsgJoinAckCommand", "", e);
        }
        return writer.toString();
    }
}
