/*
 * Turns a read-receipt acknowledgement into a MsgReceiptReadNotify. The constructor first fills
 * the reader uid and a separate sBaseMsgId field from the base response's own values. It then
 * pull-parses the XML body, copying the attributes of each "ack" tag onto the same notify object.
 * A static helper maps a JSON string onto the same notify type, for callers that receive the
 * receipt as JSON.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * @description: 阅读回执响应包.
 */
public class MsgReceiptAckNotifyResponse extends BaseResponse {
    public final MsgReceiptReadNotify readReceipt;
    /**
     * Taken from the base response's "s_basemsgid" value, while the one parsed from the XML goes
     * into readReceipt, so the two can differ.
     */
    public final long sBaseMsgId;

    /**
     * 构造.
     * @param baseResponse 基类的包.
     */
    public MsgReceiptAckNotifyResponse(BaseResponse baseResponse) {
        super(baseResponse);
        // Created before parsing so the setters in create() always have a target, even when the
        // body is null and parsing is skipped.
        readReceipt = new MsgReceiptReadNotify();
        this.xml = baseResponse.getXml();
        readReceipt.setReader(baseResponse.getLong("from"));
        sBaseMsgId = baseResponse.getLong("s_basemsgid");
        if (xml != null) {
            create();
        }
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
                        // Repeated ack tags overwrite each other's values on the single
                        // readReceipt.
                        if ("ack".equals(parser.getName())) {
                            //会话类型.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "type"))) {
                                readReceipt.setChatType(getIntAttr(parser, "type"));
                            }

                            //会话id.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                readReceipt.setChatId(getLongAttr(parser, "chat_id"));
                            }

                            //消息id2.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_msgid2"))) {
                                readReceipt.setMsgId2(getLongAttr(parser, "s_msgid2"));
                            }

                            //消息base id.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_basemsgid"))) {
                                readReceipt.setsBaseMsgId(getLongAttr(parser, "s_basemsgid"));
                            }

                            //消息发送者.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "msg_sender"))) {
                                readReceipt.setSender(getLongAttr(parser, "msg_sender"));
                            }

                            //未读人数,没这个就是你自己的通知
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "unread_count"))) {
                                readReceipt.setUnReadCount(getIntAttr(parser, "unread_count"));
                            } else {
                                // A blank unread_count counts the same as a missing one here.
                                readReceipt.setTheReader(true);
                            }

                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Parsing stops at the first error and keeps the values set so far, and the failure is
            // only logged.
            LogUtil.e("MsgReceiptAckNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(dataStream);
        }
    }

    /**
     * 解析json信息为实体.
     * @param body 阅读回执的json信息.
     * @return {@link MsgReceiptReadNotify} 阅读回执的实体类.
     */
    public static MsgReceiptReadNotify parseReadNotify(String body) throws Exception {
        MsgReceiptReadNotify readReceipt;
        try {
            // Maps the JSON fields onto MsgReceiptReadNotify through fastjson.
            readReceipt = JSON.parseObject(body, MsgReceiptReadNotify.class);
        } catch (Exception e) {
            // The original exception is dropped and a bare Exception with no message or cause is
            // thrown, so callers only learn that parsing failed.
            throw new Exception();
        }
        return readReceipt;
    }
}
