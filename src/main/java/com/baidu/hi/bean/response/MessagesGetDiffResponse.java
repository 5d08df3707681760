/*
 * Rebuilds chat history from a diff reply. The contact element gives a result code and the next
 * message ids, and each msgs element carries a Base64 body that is itself a complete encoded
 * response. Bodies whose command is one of four message commands are wrapped in MsgNotifyResponse.
 * Their ChatMessage is marked as read, synced history from the server before it is added to
 * messages.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class MessagesGetDiffResponse extends BaseResponse {
    /**
     * These stay 0 when the contact element lacks them or holds them blank.
     */
    public long nextMsgId2;
    public long nextBaseMsgId;
    public int result;

    public final List<ChatMessage> messages = new ArrayList<>();

    public MessagesGetDiffResponse(final BaseResponse other) {
        super(other);
        xml = other.getXml();
        setLogId(other.getLogId());
        // Null or empty XML skips parsing, leaving messages empty and the numeric fields at 0.
        if (xml != null && !xml.isEmpty()) {
            parseContacts(xml);
        }
    }

    private void parseContacts(final String xml) {
        XmlPullParser parser = Xml.newPullParser();

        StringReader stringReader = new StringReader(xml);
        try {
            parser.setInput(stringReader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("contact".equals(parser.getName())) {
                            // A missing result attribute throws here; the catch ends the parse,
                            // and messages found so far remain.
                            result = Integer.valueOf(parser.getAttributeValue(null, "result"));
                            String nextMsgd2 = parser.getAttributeValue(null, "next_s_msgid2");
                            if (!TextUtils.isEmpty(nextMsgd2)) {
                                nextMsgId2 = Long.valueOf(nextMsgd2);
                            }

                            String nextBasemsgid = parser.getAttributeValue(null, "next_s_basemsgid");
                            if (!TextUtils.isEmpty(nextBasemsgid)) {
                                nextBaseMsgId = Long.valueOf(nextBasemsgid);
                            }
                        } else if ("msgs".equals(parser.getName())) {
                            // The body is decoded with Base64.DEFAULT, and BaseResponse.parse
                            // turns the raw bytes into a nested response. That response's code and
                            // command decide below whether it is kept.
                            String body = getAttrNonBlank(parser, "body");
                            if (!TextUtils.isEmpty(body)) {
                                byte[] raw = Base64.decode(body, Base64.DEFAULT);
                                final BaseResponse response = BaseResponse.parse(raw);
                                // 跳过code为10000的响应
                                if (response != null && response.code != 10000
                                        && (response.command.equals("msg_notify")
                                        || response.command.equals("tmsg_request")
                                        || response.command.equals("msg_request")
                                        || response.command.equals("msg_sync"))) {
                                    // Each kept body is parsed as a notification, and the flags
                                    // set next override its state so it is stored read, with zero
                                    // unread and no notification.
                                    final MsgNotifyResponse msgNotifyResponse = new MsgNotifyResponse(response);
                                    ChatMessage chatMessage = msgNotifyResponse.message;
                                    chatMessage.isRead = true;
                                    chatMessage.isHistory = true;
                                    chatMessage.isSynced = true;
                                    chatMessage.unreadCount = 0;
                                    chatMessage.needNotify = false;
                                    chatMessage.fromServer = true;
                                    messages.add(chatMessage);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e("MessagesGetDiffResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }

        // This is logged even after a parse failure, since it runs after the try block.
        LogUtil.d("MessagesGetDiffResponse", "finish  " + toString());
    }
}
