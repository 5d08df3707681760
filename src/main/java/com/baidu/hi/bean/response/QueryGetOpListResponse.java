/*
 * Parses the op list returned for a query. The constructor copies the XML and log id, reads
 * list_type, next_start and timestamp from the base response, and then lets list_type pick one
 * parser. Type 1 fills opList, 3 fills opList and conversations, 2 fills receiptNotifyList and 100
 * fills luckyOpList; any other type, or missing XML, leaves every list empty. Each parser makes
 * one pull-parser pass over op start tags, copies only non-blank attributes, logs any exception
 * while keeping entries read before it, and closes its reader in finally.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class QueryGetOpListResponse extends BaseResponse {
    /**
     * 列表类型
     */
    public final int listType;
    /**
     * 下次开始位置
     */
    public final int nextStart;
    /**
     * 服务器端返回时间戳
     */
    public final long timeStamp;
    /**
     * chatInformation列表
     */
    public final List<ChatInformation> opList = new ArrayList<>();


    /**
     * Filled only for list type 3, from op elements classed as conversations.
     */
    public final List<Conversation> conversations = new ArrayList<>();
    /**
     * Filled only for list type 100.
     */
    public final List<LuckyMoneyOpenNotify> luckyOpList = new ArrayList<>();
    /**
     * 消息回执列表
     */
    public final List<MsgReceiptReadNotify> receiptNotifyList = new ArrayList<>();

    /**
     * listType must be read before the dispatch below, because it alone decides which list gets
     * filled.
     */
    public QueryGetOpListResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        setLogId(response.getLogId());
        listType = response.getInt("list_type");
        // Copied as given from the base response for the caller; within this class only toString
        // reads them.
        nextStart = response.getInt("next_start");
        timeStamp = response.getLong("timestamp");
        // With no XML the list type is still recorded, but nothing is parsed.
        if (xml != null) {
            if (listType == 1) {
                parseOps();
            } else if (listType == 100) {
                parseLuckyOps();
            } else if (listType == 3) {
                parseConversations();
            } else if (listType == 2) {
                parseReceiptNotifies();
            }
        }
    }

    /**
     * Includes only the scalar fields and leaves the parsed lists out.
     */
    @Override
    public String toString() {
        return "QueryGetOpListResponse [listType=" + listType + ", code=" + code + ", nextStart="
                + nextStart + ", timeStamp=" + timeStamp + "]";
    }

    /**
     * Turns each op into a LuckyMoneyOpenNotify, skipping those whose notify_type is 0. Each
     * notify's own toXml() output is stored back on it as its xml.
     */
    private void parseLuckyOps() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Only op start tags matter; other elements, end tags and text are passed
                        // over by the loop's next() call.
                        if ("op".equals(parser.getName())) {
                            LuckyMoneyOpenNotify luckyMoneyOpenNotify = new LuckyMoneyOpenNotify();
                            // An op with notify_type="0" is dropped, while a missing or blank
                            // notify_type counts as not zero and the op is kept.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "notify_type")) && getIntAttr(parser, "notify_type") == 0) {
                                //notify_type为0的条目跳过
                                eventType = parser.next();
                                // The parser was advanced just above because continue bypasses the
                                // loop's own next() call. Without that step, the same start tag
                                // would be read again forever.
                                continue;
                            }

                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                luckyMoneyOpenNotify.setChatId(getLongAttr(parser, "chat_id"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_type"))) {
                                luckyMoneyOpenNotify.setChatType(getIntAttr(parser, "chat_type"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_basemsgid"))) {
                                // The op's s_basemsgid is stored as the expire time.
                                luckyMoneyOpenNotify.setExpireTime(getLongAttr(parser, "s_basemsgid"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "money_id"))) {
                                luckyMoneyOpenNotify.setMoneyId(getAttrNonBlank(parser, "money_id"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "total_count"))) {
                                luckyMoneyOpenNotify.setTotalCount(getIntAttr(parser, "total_count"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "remain_count"))) {
                                luckyMoneyOpenNotify.setRemainCount(getIntAttr(parser, "remain_count"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "sender"))) {
                                luckyMoneyOpenNotify.setSenderUid(getLongAttr(parser, "sender"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "sender_name"))) {
                                // The sender_name and opener_name attributes go into the Lid
                                // setters.
                                luckyMoneyOpenNotify.setSenderLid(getAttrNonBlank(parser, "sender_name"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "opener"))) {
                                luckyMoneyOpenNotify.setOpenerUid(getLongAttr(parser, "opener"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "opener_name"))) {
                                luckyMoneyOpenNotify.setOpenerLid(getAttrNonBlank(parser, "opener_name"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "type"))) {
                                luckyMoneyOpenNotify.setType(getIntAttr(parser, "type"));
                            }
                            // Called after every setter, so toXml() runs on the fully populated
                            // notify.
                            luckyMoneyOpenNotify.setXml(luckyMoneyOpenNotify.toXml());
                            luckyOpList.add(luckyMoneyOpenNotify);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Catches every Exception, not only parse errors, so a failure in a setter or in
            // toXml() also ends parsing; the entries read before it are kept.
            LogUtil.e("QueryGetOpList", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Maps each op to a ChatInformation. op_time is kept as a string in msgCtime, chat_id goes in
     * to, chat_type in msgType, s_msgid2 in msgKey2 and s_basemsgid in msgKeyOne.
     */
    private void parseOps() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("op".equals(parser.getName())) {
                            ChatInformation chatInformation = new ChatInformation();

                            // Each attribute is optional, and absent ones leave ChatInformation's
                            // own defaults.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "op_time"))) {
                                chatInformation.msgCtime = getAttrNonBlank(parser, "op_time");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                chatInformation.to = getLongAttr(parser, "chat_id");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_type"))) {
                                chatInformation.msgType = getIntAttr(parser, "chat_type");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_msgid2"))) {
                                chatInformation.msgKey2 = getLongAttr(parser, "s_msgid2");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_basemsgid"))) {
                                chatInformation.msgKeyOne = getLongAttr(parser, "s_basemsgid");
                            }
                            // Added even when no attribute was present.
                            opList.add(chatInformation);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e("QueryGetOpList", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Sorts ops into plain chat entries for opList and conversation entries for conversations. The
     * full XML is logged first under the MESSAGE_DELETE tag.
     */
    private void parseConversations() {
        LogUtil.I("MESSAGE_DELETE", "协议xml:" + xml);
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("op".equals(parser.getName())) {
                            //没有contact_latest_s_basemsgid字段的op为单纯消息,否则为会话消息
                            int type;
                            // Read once here to choose the default class, and read again below
                            // when a Conversation is built.
                            String latestSBaseMsgId = parser.getAttributeValue(null, "contact_latest_s_basemsgid");

                            // The default class is 2 when contact_latest_s_basemsgid is non-blank
                            // and 1 otherwise, and a non-blank op_type overrides it. For example,
                            // contact_latest_s_basemsgid="99" alone gives a Conversation with
                            // msgKeyOne 99, while adding op_type="1" makes it a ChatInformation
                            // instead.
                            type = StringUtil.isNotBlank(latestSBaseMsgId) ? 2 : 1;
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "op_type"))) {
                                type = getIntAttr(parser, "op_type");
                            }

                            // Only classes 1 and 2 are handled, so an op with op_type="5" falls
                            // through both branches and nothing is added.
                            if (type == 1) {
                                ChatInformation chatInformation = new ChatInformation();

                                if (StringUtil.isNotBlank(parser.getAttributeValue(null, "op_time"))) {
                                    chatInformation.msgCtime = getAttrNonBlank(parser, "op_time");
                                }
                                // chat_type is stored before chat_id is read, so the routing
                                // checks below run on an object whose msgType is already set.
                                if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_type"))) {
                                    chatInformation.msgType = getIntAttr(parser, "chat_type");
                                }
                                if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                    // chat_id goes to exactly one of oppositeOwner, oppositeUid or
                                    // to, with the checks tried in this order.
                                    if (chatInformation.isGroupOrTopic()) {
                                        chatInformation.oppositeOwner = getLongAttr(parser, "chat_id");
                                    } else if (chatInformation.isTextMsg() || chatInformation.isMsgTypeFour()) {
                                        chatInformation.oppositeUid = getLongAttr(parser, "chat_id");
                                    } else {
                                        chatInformation.to = getLongAttr(parser, "chat_id");
                                    }
                                }
                                if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_msgid2"))) {
                                    chatInformation.msgKey2 = getLongAttr(parser, "s_msgid2");
                                }
                                if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_basemsgid"))) {
                                    chatInformation.msgKeyOne = getLongAttr(parser, "s_basemsgid");
                                }

                                // Added even when some attributes were missing, because the class
                                // has already been decided.
                                opList.add(chatInformation);
                            } else if (type == 2) {
                                // A Conversation reads only chat_type, chat_id and
                                // contact_latest_s_basemsgid. One forced here by op_type="2"
                                // without that last attribute keeps its default msgKeyOne.
                                Conversation conversation = new Conversation();
                                if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_type"))) {
                                    conversation.setMsgType(getIntAttr(parser, "chat_type"));
                                }
                                if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                    conversation.setOppositeUid(getLongAttr(parser, "chat_id"));
                                }
                                if (StringUtil.isNotBlank(parser.getAttributeValue(null, "contact_latest_s_basemsgid"))) {
                                    conversation.setMsgKeyOne(getLongAttr(parser, "contact_latest_s_basemsgid"));
                                }
                                conversations.add(conversation);
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e("QueryGetOpList", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Maps each op to a MsgReceiptReadNotify. op_uid is the reader, msg_sender the sender, op_time
     * a numeric time and unread_count the remaining unread count.
     */
    private void parseReceiptNotifies() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("op".equals(parser.getName())) {
                            MsgReceiptReadNotify msgReceiptReadNotify = new MsgReceiptReadNotify();
                            // Each attribute is copied only when non-blank, so the notify keeps
                            // its defaults otherwise.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "op_uid"))) {
                                msgReceiptReadNotify.setReader(getLongAttr(parser, "op_uid"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "msg_sender"))) {
                                msgReceiptReadNotify.setSender(getLongAttr(parser, "msg_sender"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "op_time"))) {
                                msgReceiptReadNotify.setTime(getLongAttr(parser, "op_time"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_type"))) {
                                msgReceiptReadNotify.setChatType(getIntAttr(parser, "chat_type"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                msgReceiptReadNotify.setChatId(getLongAttr(parser, "chat_id"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_msgid2"))) {
                                msgReceiptReadNotify.setMsgId2(getLongAttr(parser, "s_msgid2"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_basemsgid"))) {
                                msgReceiptReadNotify.setsBaseMsgId(getLongAttr(parser, "s_basemsgid"));
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "ack_s_basemsgid"))) {
                                // ack_s_basemsgid is written directly to the public msgKeyOne
                                // field, separately from s_basemsgid, which goes through
                                // setsBaseMsgId.
                                msgReceiptReadNotify.msgKeyOne = getLongAttr(parser, "ack_s_basemsgid");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "unread_count"))) {
                                msgReceiptReadNotify.setUnReadCount(getIntAttr(parser, "unread_count"));
                            }
                            // One entry is added per op, in document order.
                            receiptNotifyList.add(msgReceiptReadNotify);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e("QueryGetOpList", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
