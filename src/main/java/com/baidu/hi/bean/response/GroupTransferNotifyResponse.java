/*
 * Builds a SysMessage for an incoming group-owner transfer. parseSysMessage sets the current
 * account as finisher and takes the group id and request sequence id from the transfer_notify
 * element. The constructor then overrides the sender with baiduid and uid from the source response
 * when they are present. With empty XML the constructor returns early and sysMessage stays null.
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
 * 接收到的转让群主的消息处理
 *
 */
public class GroupTransferNotifyResponse extends BaseResponse {
    /**
     * This is read before parsing, because parseSysMessage copies it into the message and derives
     * the time from it.
     */
    private final long baseMsgId;
    private SysMessage sysMessage;

    /**
     * 接收到转让群主的消息
     */
    public GroupTransferNotifyResponse(final BaseResponse other) {
        super(other);
        this.baseMsgId = other.getLong("s_basemsgid");

        xml = other.getXml();
        if (TextUtils.isEmpty(xml)) {
            return;
        }
        // Cuts everything after the last '>'. If there is none, lastIndexOf gives -1 and the XML
        // becomes empty.
        xml = xml.substring(0, xml.lastIndexOf(">") + 1);
        sysMessage = parseSysMessage(xml);
        // parseSysMessage never returns null, so these overrides always have a message to write
        // to. A blank baiduid, or a uid of zero or less, skips the matching override.
        String baiduid = other.getString("baiduid");
        if (!TextUtils.isEmpty(baiduid)) {
            sysMessage.setFromAccount(baiduid);
        }
        long uid = other.getLong("uid");
        if (uid > 0) {
            sysMessage.setFromUid(uid);
        }
    }

    public SysMessage getSysMessage() {
        return sysMessage;
    }

    private SysMessage parseSysMessage(final String xml) {

        final SysMessage sysMessage = new SysMessage();
        sysMessage.setVerType(2);
        sysMessage.setReqType(10005);
        sysMessage.setFinisherUid(AccountUtil.getInstance().getImid());
        sysMessage.setFinisher(AccountUtil.getInstance().getAccount());

        StringReader stringReader = null;
        try {
            sysMessage.setBaseMsgId(baseMsgId);
            // The time is the base id shifted right by 20 bits, so 5242880 (5 << 20) yields "5".
            sysMessage.setMsgTime("" + (baseMsgId >> 20));
            XmlPullParser parser = Xml.newPullParser();
            LogUtil.i("GroupTransferNotifyResponse", xml);
            stringReader = new StringReader(xml);
            parser.setInput(stringReader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("transfer_notify".equals(parser.getName())) {
                            String chatId = parser.getAttributeValue(null, "gid");
                            if (StringUtil.isNotBlank(chatId)) {
                                sysMessage.setToAccount(chatId);
                            }

                            String reqSeqId = parser.getAttributeValue(null, "req_seq_id");
                            if (StringUtil.isNotBlank(reqSeqId)) {
                                // A non-numeric req_seq_id throws here and is caught below; the
                                // message is still returned with the fields set so far.
                                sysMessage.setSeqId(Integer.parseInt(reqSeqId));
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
            LogUtil.e("GroupTransferNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }

        return sysMessage;

    }
}
