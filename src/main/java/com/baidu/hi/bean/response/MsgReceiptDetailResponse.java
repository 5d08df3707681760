/*
 * Reads a read-receipt detail reply into two objects: a ChatInformation describing the message and
 * its chat, and a ReceiptDetail listing who has and has not read it. The constructor pull-parses
 * the XML body. A "msg_receipt" tag creates the ChatInformation, and a "detail" tag fills it and
 * the unread uid list. Each "read" tag appends one reader and one read time. The reader lists are
 * attached to receiptInfo only after parsing, and only when there is a body.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.receipt.ReceiptDetail;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @FileName: com.baidu.hi.bean.response.MsgReceiptDetailResponse
 * @description: 查看回执详情的response.
 */
public class MsgReceiptDetailResponse extends BaseResponse {
    /**
     * Null until a msg_receipt tag is seen, and the detail handling writes into it, so that tag
     * must come first.
     */
    public ChatInformation chatInformation;

    /**
     * Parallel to readTimes: index i of each comes from one read tag, and the lists stay aligned
     * only while every read tag carries both uid and time.
     */
    private final List<Long> readUids = new ArrayList<>();
    private final List<Long> readTimes = new ArrayList<>();

    public final ReceiptDetail receiptInfo;

    /**
     * 构造.
     * @param response BaseResponse.
     */
    public MsgReceiptDetailResponse(BaseResponse response) {
        super(response);
        LogUtil.i("MsgReceiptDetailResponse","MsgReceiptDetailResponse::response"+response);
        this.xml = response.getXml();
        receiptInfo = new ReceiptDetail();
        if (xml != null) {
            parseReceiptDetail();

            // Without a body these assignments are skipped, and receiptInfo keeps whatever lists
            // ReceiptDetail starts with.
            receiptInfo.readIds = readUids;
            receiptInfo.timeStamps = readTimes;
        }
    }

    /**
     * 解析阅读回执的详情.
     */
    private void parseReceiptDetail() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader dataStream = new StringReader(xml);

        try {
            parser.setInput(dataStream);
            int eventType;
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("msg_receipt".equals(parser.getName())) {
                            chatInformation = new ChatInformation();
                        }

                        if ("detail".equals(parser.getName())) {
                            //会话类型.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "type"))) {
                                chatInformation.msgType = getIntAttr(parser, "type");
                            }
                            //会话id.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                // The type attribute is read earlier in the same tag, so this
                                // check sees the new msgType. Groups or topics store the id as
                                // oppositeOwner, the two type checks below store it as
                                // oppositeUid, and anything else stores it as to.
                                if (chatInformation.isGroupOrTopic()) {
                                    chatInformation.oppositeOwner = getLongAttr(parser, "chat_id");
                                } else if (chatInformation.isTextMsg() || chatInformation.isMsgTypeFour()) {
                                    chatInformation.oppositeUid = getLongAttr(parser, "chat_id");
                                } else {
                                    chatInformation.to = getLongAttr(parser, "chat_id");
                                }
                            }
                            //消息id2.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_msgid2"))) {
                                chatInformation.msgKey2 = (getLongAttr(parser, "s_msgid2"));
                            }
                            //消息baseid.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "s_basemsgid"))) {
                                chatInformation.msgKeyOne = (getLongAttr(parser, "s_basemsgid"));
                            }

                            //未读人列表.uid;uid;
                            String unReads;
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "unread_uid_list"))) {
                                unReads = getAttrNonBlank(parser, "unread_uid_list");
                                if (!TextUtils.isEmpty(unReads)) {
                                    // For example "101;;102;" splits into "101", "" and "102",
                                    // because Java drops the trailing empty piece. The empty piece
                                    // is skipped, and unreadIds becomes [101, 102].
                                    String[] unreadLists = unReads.split(";");
                                    List<Long> users = new ArrayList<>();
                                    for (String unread : unreadLists) {
                                        if (!TextUtils.isEmpty(unread)) {
                                            // A non-numeric piece makes parseLong throw
                                            // NumberFormatException, which is not among the caught
                                            // types and so propagates out of this method.
                                            users.add(Long.parseLong(unread));
                                        }
                                    }
                                    receiptInfo.unreadIds = users;
                                }
                            }
                        }
                        if ("unread_list".equals(parser.getName())) {
                            //未读人列表.uid;uid;
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "uid_list"))) {
                                getAttrNonBlank(parser, "uid_list");
                            }
                        }

                        if ("read".equals(parser.getName())) {
                            //已读人uid.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "uid"))) {
                                // One entry per read tag, and missing or blank values are simply
                                // not added.
                                readUids.add(getLongAttr(parser, "uid"));
                            }
                            //已读的时间.
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "time"))) {
                                readTimes.add(getLongAttr(parser, "time"));
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // Only XML and IO errors are caught and logged, and parsing stops there with whatever
            // was collected.
            LogUtil.e("MsgReceiptDetailResponse", "", e);
        } finally {
            IoUtils.closeQuietly(dataStream);
        }
    }
}
