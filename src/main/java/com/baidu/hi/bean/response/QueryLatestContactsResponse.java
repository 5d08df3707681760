/*
 * Builds a summary of recent chats, each with its newest message, from a recent-contacts reply.
 * For every "info" tag, create() makes a ChatIdentity, resolves its title, and reads unread, read,
 * pin and receipt details. It then decodes each following "latest_msg" body into a ChatMessage
 * attached to that identity. The identity is added to chatSummaries when its "info" tag closes.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.baidu.android.common.logging.Log;
import com.baidu.hi.entity.ChatIdentity;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class QueryLatestContactsResponse extends BaseResponse {

    /**
     * Taken from the response's "count" value and only stored here.
     */
    private final int count;

    /**
     * Replaced with a new list at the start of create(), so it holds only entries from the current
     * XML.
     */
    public List<ChatIdentity> chatSummaries = new ArrayList<>();

    public QueryLatestContactsResponse(BaseResponse response) {
        super(response);
        this.count = response.getInt("count");
        this.xml = response.getXml();
        setLogId(response.getLogId());

        if (xml != null) {
            create();
        }
    }

    private void create() {
        chatSummaries = new ArrayList<>();
        // Stays set after an "info" closes, so a "latest_msg" outside any "info" attaches to the
        // previous chat.
        ChatIdentity cInfo = null;
        XmlPullParser parser = Xml.newPullParser();
        StringReader xmlReader = new StringReader(xml);
        try {
            parser.setInput(xmlReader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("info".equals(parser.getName())) {
                            cInfo = new ChatIdentity();
                            cInfo.type = getIntAttr(parser, "type");
                            cInfo.chatId = getLongAttr(parser, "id");

                            // A locally known chat name wins. The XML "name" attribute is used
                            // only when that lookup returns null or empty.
                            String title= MessageLogic.getInstance().getChatName(cInfo.type, cInfo.chatId);
                            if (TextUtils.isEmpty(title)) {
                                String name = getAttrNonBlank(parser, "name");
                                if (!TextUtils.isEmpty(name)) {
                                    title = name;
                                }
                            }
                            // Title rules differ by type. Types 1 and 2 use the resolved title.
                            // Type 6 prefers "topicname" and falls back to it. Any other type
                            // leaves title unset.
                            if (cInfo.type == 1) {
                                cInfo.title = title;
                                cInfo.showType = getIntAttr(parser, "show_type");
                            } else if (cInfo.type == 2) {
                                cInfo.title = title;
                                String atme = getAttrNonBlank(parser, "at_me");
                                cInfo.isGroupAt = (atme != null && atme.equalsIgnoreCase("true"));
                                cInfo.groupAtMsgIds = getAttrNonBlank(parser, "at_msgids");
                            } else if (cInfo.type == 6) {
                                cInfo.title = getAttrNonBlank(parser, "topicname");
                                if(cInfo.title == null || cInfo.title.length()==0){
                                    cInfo.title = title;
                                }

                                String atme = getAttrNonBlank(parser, "at_me");
                                cInfo.isGroupAt = (atme != null && atme.equalsIgnoreCase("true"));
                                cInfo.groupAtMsgIds = getAttrNonBlank(parser, "at_msgids");
                            }

                            final String unreadstr = parser.getAttributeValue(null, "unread_count");
                            // A value that passes the numeric check can still overflow int. In
                            // that case the catch leaves unreadCount at its default. Non-numeric
                            // or missing text gives -1.
                            if (StringUtil.isNumeric(unreadstr)) {
                                try {
                                    cInfo.unreadCount = Integer.valueOf(unreadstr);
                                } catch (Exception e) {
                                    Log.e("ContactsGetLatestResponse", "create:: " + e.getMessage());
                                }
                            } else {
                                cInfo.unreadCount = -1;
                            }
                            cInfo.lastRecvTime = getAttrNonBlank(parser, "last_recv_time");
                            if (cInfo.lastRecvTime != null) {
                                // Appends three zeros to the text, so "12" becomes "12000". A
                                // missing value stays null.
                                cInfo.lastRecvTime = cInfo.lastRecvTime + "000";
                            }
                            cInfo.lastRead = getLongAttr(parser, "last_read");
                            cInfo.lastRecv = getLongAttr(parser, "last_recv");
                            cInfo.lastReadSubmit = getLongAttr(parser, "last_read_s_basemsgid");
                            cInfo.isTop = getBoolAttr(parser, "is_top");
                            cInfo.topTime = getLongAttr(parser, "top_timestamp");
                            cInfo.receiptMsgIds = getAttrNonBlank(parser, "receipt_msgids");
                            // A chat counts as having receipts only when receipt_msgids is
                            // non-empty.
                            cInfo.isReceipt = !TextUtils.isEmpty(cInfo.receiptMsgIds);
                            //添加被关注相关字段
                            cInfo.followMsgIds = getAttrNonBlank(parser, "follow_msgids");
                            cInfo.isFollowMe = getBoolAttr(parser, "follow_me");
                        }

                        if ("latest_msg".equals(parser.getName())) {
                            String content = getAttrNonBlank(parser, "body");
                            if (!TextUtils.isEmpty(content) && cInfo != null) {
                                // The Base64 body is parsed as a full response of its own. Only a
                                // result whose code is not 10000 and whose command is one of the
                                // four message commands becomes a ChatMessage.
                                byte[] body = Base64.decode(content, Base64.DEFAULT);
                                BaseResponse response = parse(body);
                                if (response != null && response.code != 10000) {
                                    if (response.command.equals("msg_notify") || response.command.equals("tmsg_request")
                                            || response.command.equals("msg_request") || response.command.equals("msg_sync")) {
                                        MsgNotifyResponse msgResponse = new MsgNotifyResponse(response);
                                        ChatMessage chatMessage = msgResponse.message;
                                        chatMessage.fromLatest = true;
                                        chatMessage.fromServer = true;
                                        // Read and unread state come from the chat's last_read.
                                        // With lastRead 50, a message with baseMsgId 60 is unread,
                                        // and it is marked first unread only if it is the first
                                        // message on this chat.
                                        chatMessage.isRead = cInfo.lastRead >= chatMessage.baseMsgId;
                                        chatMessage.isFirstUnread = cInfo.messages.isEmpty() && cInfo.lastRead < chatMessage.baseMsgId;
                                        // hasUnread and unreadCount copy the chat-level values, so
                                        // -1 from a non-numeric count gives hasUnread false.
                                        chatMessage.hasUnread = cInfo.unreadCount > 0 ? true : false;
                                        chatMessage.unreadCount = cInfo.unreadCount;
                                        cInfo.messages.add(chatMessage);
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The identity is added only on its closing tag, so a document cut off
                        // mid-"info" drops that chat.
                        if ("info".equals(parser.getName())) {
                            if (cInfo != null)
                                chatSummaries.add(cInfo);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e("ContactsGetLatestResponse", "create", e);
        } finally {
            IoUtils.closeQuietly(xmlReader);
        }
    }
}
