/*
 * Hands a group over to another member. The constructor stores the gid, the acceptor and the
 * image-verification fields, and fillParams turns only the values that are set into headers.
 * buildContent then writes a transfer element naming the acceptor.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 转让群命令
 * 
 */
public class GroupTransferCommand extends GroupCommand {

    private final long acceptorId;

    private final String verifyUrl;
    private final String verifyTime;
    private final String verifyPeriod;
    private final String verifyCode;

    private final long gid;

    public static String commandKey() {
        return "group:" + "transfer";
    }

    public static String notifyCommandKey() {
        return commandKey() + "_notify";
    }

    /**
     * GroupTransferCommand构造方法.
     * 
     * @param gid
     *            gid
     * @param acceptorId
     *            受让人id
     * @param verifyUrl
     *            图片验证码url
     * @param verifyTime
     *            图片验证码生成的时间
     * @param verifyPeriod
     *            图片验证码的有效期的描述
     * @param verifyCode
     *            图片验证码的控件内容
     */
    public GroupTransferCommand(final long gid, final long acceptorId,
            final String verifyUrl, final String verifyTime, final String verifyPeriod,
            final String verifyCode) {
        super("transfer", "1.0");

        this.gid = gid;
        this.acceptorId = acceptorId;
        this.verifyUrl = verifyUrl;
        this.verifyTime = verifyTime;
        this.verifyPeriod = verifyPeriod;
        this.verifyCode = verifyCode;
        // Runs last because it reads the fields assigned above.
        this.fillParams();
    }

    private void fillParams() {
        // A gid of zero or below adds no gid header.
        if (this.gid > 0) {
            this.putHeader("gid", Long.toString(this.gid));
        }

        // Each verification value is sent only when StringUtil finds it not blank, so a missing
        // value leaves its header out instead of sending an empty one.
        if (StringUtil.isNotBlank(verifyUrl)) {
            this.putHeader("v_url", verifyUrl);
        }

        if (StringUtil.isNotBlank(verifyTime)) {
            this.putHeader("v_time", verifyTime);
        }

        if (StringUtil.isNotBlank(verifyPeriod)) {
            this.putHeader("v_period", verifyPeriod);
        }

        if (StringUtil.isNotBlank(verifyCode)) {
            this.putHeader("v_code", verifyCode);
        }
    }

    @Override
    protected String buildContent() {
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startTag(null, "transfer");

            // An acceptorId of zero or below gives a bare transfer element with no acceptor
            // attribute.
            if (this.acceptorId > 0) {
                serializer.attribute(null, "acceptor", Long.toString(this.acceptorId));
            }

            serializer.endTag(null, "transfer");

            serializer.endDocument();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return writer.toString();
    }
}
