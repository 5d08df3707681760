/*
 * Requests the read details of one receipt message. The body is a msg_receipt element holding one
 * msg element, whose type, chat id and two message ids all come from the MsgReceiptReadNotify
 * passed to the constructor. The constructor logs the notify, and buildContent logs the produced
 * XML. Only a command key is exposed, with no notify key.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 获取已读详情请求
 */
public class MsgReceiptDetailCommand extends BaseCommand {

    private final MsgReceiptReadNotify notify;

    public MsgReceiptDetailCommand(MsgReceiptReadNotify notify) {
        super("receipt_detail", "1.0");
        this.notify = notify;
        LogUtil.i("MsgReceiptDetailCommand", "MsgReceiptDetailCommand:: notify->" + notify);
    }

    @Override
    protected String buildContent() {

        XmlSerializer xml = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        try {
            xml.setOutput(sw);
            xml.startTag(null, "msg_receipt");
            xml.startTag(null, "msg");
            // notify must be non-null, because a null notify throws NullPointerException here, and
            // that exception is not among the caught types.
            xml.attribute(null, "type", String.valueOf(notify.getChatType()));
            xml.attribute(null, "chat_id", String.valueOf(notify.getChatId()));
            xml.attribute(null, "s_msgid2", String.valueOf(notify.getMsgId2()));
            xml.attribute(null, "s_basemsgid", String.valueOf(notify.getsBaseMsgId()));
            xml.endTag(null, "msg");
            xml.endTag(null, "msg_receipt");
            xml.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            e.printStackTrace();
        }

        String xmlStr = sw.toString();
        IoUtils.closeQuietly(sw);
        LogUtil.d("MsgReceiptDetailCommand", "createCommandBody::msg_receipt --- xml = " + xmlStr);
        return xmlStr;
    }

    public static String getCommandKey() {
        return getCommand() + ":receipt_detail";
    }
}
