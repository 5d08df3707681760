/*
 * Builds a SysMessage from a group-transfer acknowledgement. The constructor reads the base
 * message id and trims the XML, and then parseSysMessage fills a message whose sender fields come
 * from AccountUtil's current imid and account. The finisher, target group and status come from the
 * transfer_ack element. sysMessage stays null when the XML is empty or when the acceptor attribute
 * is blank.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * 群转让确认通知
 */
public class GroupSysMsgTransferAckNotifyResponse extends BaseResponse {
    /**
     * This is set before parseSysMessage runs, because the parser copies it into the message and
     * derives the message time from it.
     */
    private final long baseMsgId;
    private SysMessage sysMessage;

    public GroupSysMsgTransferAckNotifyResponse(final BaseResponse other) {
        super(other);

        this.baseMsgId = other.getLong("s_basemsgid");

        xml = other.getXml();
        if (TextUtils.isEmpty(xml)) {
            return;
        }
        // Drops any trailing text after the last '>', so "<transfer_ack .../>xyz" becomes
        // "<transfer_ack .../>". With no '>' at all the index is -1 and the result is the empty
        // string.
        xml = xml.substring(0, xml.lastIndexOf(">") + 1);
        sysMessage = parseSysMessage(xml);
    }

    public SysMessage getSysMessage() {
        return sysMessage;
    }


    /**
     * 没有acceptor时返回null
     */
    private SysMessage parseSysMessage(final String xml) {

        SysMessage sysMessage = new SysMessage();
        sysMessage.setVerType(2);
        sysMessage.setReqType(10005);
        sysMessage.setFromUid(AccountUtil.getInstance().getImid());
        sysMessage.setFromAccount(AccountUtil.getInstance().getAccount());

        StringReader stringReader = null;
        try {
            sysMessage.setBaseMsgId(baseMsgId);
            // The message time is the id shifted right by 20 bits, so a baseMsgId of 3145728 (3 <<
            // 20) gives "3".
            sysMessage.setMsgTime("" + (baseMsgId >> 20));
            XmlPullParser parser = Xml.newPullParser();
            LogUtil.i("GroupSysMsgTransferAckNotifyResponse", xml);
            stringReader = new StringReader(xml);
            parser.setInput(stringReader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("transfer_ack".equals(parser.getName())) {
                            String chatId = parser.getAttributeValue(null, "gid");
                            if (StringUtil.isNotBlank(chatId)) {
                                sysMessage.setToAccount(chatId);
                            }

                            String finisherId = parser.getAttributeValue(null, "acceptor");
                            LogUtil.i("GroupSysMsgTransferAckNotifyResponse", finisherId);
                            if (StringUtil.isNotBlank(finisherId)) {
                                sysMessage.setFinisherUid(Long.parseLong(finisherId));
                            } else {
                                // A blank acceptor abandons the whole message, and the constructor
                                // then stores null.
                                return null;
                            }

                            String status = parser.getAttributeValue(null, "agree");
                            // Only an agree value of exactly "1" gives status 1; a blank, missing
                            // or any other value gives 2.
                            if (StringUtil.isNotBlank(status) &&
                                    status.equals("1")) {
                                sysMessage.setStatus(1);
                            } else {
                                sysMessage.setStatus(2);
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
            LogUtil.e("GroupSysMsgTransferAckNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }

        return sysMessage;

    }
}
