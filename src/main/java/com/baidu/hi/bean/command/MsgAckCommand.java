/*
 * Acknowledges a batch of received chat messages. The constructor takes every header from the
 * first message only. buildContent writes one ack element per message with its sequence, base
 * message id and second message id. Because type and to come from the first message alone, a batch
 * that mixes conversations is acknowledged under the first message's headers.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.MessageChat;
import com.baidu.hi.utils.LogUtil;

import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 消息的ack请求包
 */
public class MsgAckCommand extends BaseCommand {
    private final List<MessageChat> messages;

    private final long uid;

    /**
     * 构造器
     *
     * @param messages 待确认的消息对象s
     */
    public MsgAckCommand(List<MessageChat> messages, long uid) {
        super("msg_ack", "1.3");
        this.messages = messages;
        this.uid = uid;
        addBaseParams();
    }

    /**
     * 添加基础参数
     */
    private void addBaseParams() {
        // The list must hold at least one message, because an empty list makes get(0) throw during
        // construction.
        MessageChat mm = messages.get(0);
        putHeader("type", String.valueOf(mm.getMsgType()));
        putHeader("uid", String.valueOf(uid));

        //根据消息类型设置消息接收者
        putHeader("from", String.valueOf(uid));
        // Types 2 and 6 use the group id as the receiver and every other type uses the opposite
        // uid; for example type 2 with group 123 gives to=123.
        switch (mm.getMsgType()) {
            case 2:
            case 6:
                // 群类会话，接收者为群id
                putHeader("to", String.valueOf(mm.getGroupId()));
                break;
            default:
                putHeader("to", String.valueOf(mm.getOppositeUid()));
                break;
        }
        // markXpType is applied only when the first message has type 7.
        if (mm.getMsgType() == 7) {
            markXpType();
        }
    }

    @Override
    protected String buildContent() {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter sw = new StringWriter();
        try {
            xml.setOutput(sw);
            xml.startTag(null, "acks");

            for (MessageChat mm : messages) {
                xml.startTag(null, "ack");
                xml.attribute(null, "id", mm.getMsgSequence());
                xml.attribute(null, "s_basemsgid", String.valueOf(mm.getMsgKeyOne()));
                xml.attribute(null, "s_msgid2", String.valueOf(mm.getsMsgId2()));
                xml.endTag(null, "ack");
            }

            xml.endTag(null, "acks");
            xml.endDocument();
        } catch (Exception e) {
            LogUtil.e("MsgAckCommand", "createCommandBody", e);
        }
        return sw.toString();
    }
}
