/*
 * Builds a recall notice from a base response. The sender uid comes from the base response's
 * "from" value, and the rest comes from pull-parsing its XML body. A "cancel" tag supplies the
 * message type, the chat id and the two ids of the recalled message. A "canceled_msg" tag supplies
 * the prompt text. Fields whose attribute is missing or blank keep their default of 0 or null.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class MsgRecallNotifyResponse extends BaseResponse{

    public int msgType; // 消息撤回消息类型
    public long msgId2; // 消息撤回被撤回的ID
    public long baseMsgId; // 消息base id
    public long chatId; // 会话的id
    public final long from; //撤回消息发送方uid
    private String body; // 撤回消息提示内容
    /**
     * 构造
     * @param baseResponse baseResponse
     */
        public MsgRecallNotifyResponse(BaseResponse baseResponse){
        super(baseResponse);
        this.xml = baseResponse.getXml();
        // Read from the base response rather than from the XML, so it is set even when there is no
        // body.
        from = baseResponse.getLong("from");
        // With a null body the parsed fields stay at 0 and body stays null.
        if (xml != null) {
            create();
        }
    }

    @Override
    public String toString() {
        return "MsgRecallNotifyResponse [code=" + code + ", msgType=" + msgType + ", msgId2=" + msgId2
                + ", baseMsgId=" + baseMsgId + ", chatId=" + chatId + ", body=" + body + "]";
    }

    private void create() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader dataStream = new StringReader(xml);
        try {
            parser.setInput(dataStream);
            int eventType;
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each matching tag overwrites earlier values, so with repeated cancel
                        // tags the last non-blank attribute wins.
                        if ("cancel".equals(parser.getName())) {
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "type"))) {
                                msgType = getIntAttr(parser, "type");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_msgid2"))) {
                                msgId2 = getLongAttr(parser, "s_msgid2");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                chatId = getLongAttr(parser, "chat_id");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_basemsgid"))) {
                                baseMsgId = getLongAttr(parser, "s_basemsgid");
                            }
                        }
                        if ("canceled_msg".equals(parser.getName())) {
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "body"))) {
                                body = getAttrNonBlank(parser, "body");
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any parse failure stops the loop, fields already filled keep their values, and the
            // error is only logged.
            LogUtil.e("MsgRecallResponse", "", e);
        } finally {
            IoUtils.closeQuietly(dataStream);
        }
    }
}
