/*
 * Builds a SysMessage from a friend-request reply notification. The constructor trims anything
 * after the last '>' of the XML and calls parseSysMessage. That method presets fixed fields and
 * the current account as sender, then fills recipient, time, status and reason from the ack_notify
 * element. getSysMessage returns the result, which is null when xml was null or when ack_notify
 * has a blank imid.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class FriendAddNotifyResponse extends BaseResponse {

    private SysMessage sysMessage;

    public FriendAddNotifyResponse(BaseResponse baseResponse) {
        super(baseResponse);
        this.xml = baseResponse.getXml();
        this.setLogId(baseResponse.getLogId());
        if (this.xml != null) {
            // Drops trailing text after the final '>', e.g. "<a/>xyz" becomes "<a/>"; a string
            // with no '>' becomes empty, since lastIndexOf gives -1.
            this.xml = this.xml.substring(0, this.xml.lastIndexOf(">") + 1);
            sysMessage = parseSysMessage(baseResponse);
        }
    }

    public SysMessage getSysMessage() {
        return sysMessage;
    }

    private SysMessage parseSysMessage(BaseResponse baseResponse) {
        SysMessage sysMessage;
        final XmlPullParser mXmlParser = Xml.newPullParser();
        sysMessage = new SysMessage();
        StringReader mXmlStringReader = null;
        try {
            // Fixed version and request type values, plus the logged-in account's imid and account
            // name as the sender.
            sysMessage.setVerType(1);
            sysMessage.setReqType(10001);
            sysMessage.setFromUid(AccountUtil.getInstance().getImid());
            sysMessage.setFromAccount(AccountUtil.getInstance().getAccount());
            long baseMsgId = baseResponse.getLong("s_basemsgid");
            sysMessage.setBaseMsgId(baseMsgId);
            //解析xml
            LogUtil.i("FriendAddNotifyResponse", xml);
            mXmlStringReader = new StringReader(xml);
            mXmlParser.setInput(mXmlStringReader);
            // 获取触发的事件类型
            int type = mXmlParser.getEventType();
            // 当解析不到文档结束标签的时候
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("ack_notify".equals(mXmlParser.getName())) {//解析添加好友请求通知返回
                            String imid = mXmlParser.getAttributeValue(null, "imid");
                            LogUtil.i("FriendAddNotifyResponse", imid);
                            // A blank imid makes the whole method return null; a non-numeric one
                            // throws, is caught below, and leaves the partly filled message as the
                            // result.
                            if (StringUtil.isNotBlank(imid)) {
                                sysMessage.setToUid(Long.parseLong(imid));
                                //不是13位毫秒时间时按秒处理，补齐为毫秒
                                String msgTime = mXmlParser.getAttributeValue(null, "time");
                                if (StringUtil.isNotBlank(msgTime)) {
                                    // A 13-character value is used as is; anything else gets three
                                    // zeros appended, e.g. "1500000000" becomes "1500000000000".
                                    if (msgTime.length() == 13) {
                                        sysMessage.setMsgTime(msgTime);
                                    } else {
                                        sysMessage.setMsgTime(msgTime + "000");
                                    }
                                }
                                // A non-zero s_basemsgid overrides the time attribute with the id
                                // shifted right by 20 bits, e.g. 3145728 >> 20 gives "3".
                                if (baseMsgId != 0) {
                                    msgTime = Long.toString(baseMsgId >> 20);
                                    sysMessage.setMsgTime(msgTime);
                                }
                                String agree = mXmlParser.getAttributeValue(null, "agree");
                                if (StringUtil.isNotBlank(agree)) {
                                    // agree "1" sets status 1, any other non-blank value sets 2,
                                    // and a blank one leaves status unset.
                                    if (agree.equals("1")) {
                                        sysMessage.setStatus(1);
                                    } else {
                                        sysMessage.setStatus(2);
                                    }
                                }
                                LogUtil.i("FriendAddNotifyResponse", agree);
                                String rejectReason = mXmlParser.getAttributeValue(null, "reject_reason");
                                if (StringUtil.isNotBlank(rejectReason)) {
                                    sysMessage.setMessage(rejectReason);
                                    LogUtil.i("FriendAddNotifyResponse", rejectReason);
                                } else {
                                    // Without a reject reason, the display message is set to a
                                    // single space instead of setting the message.
                                    sysMessage.setDisplayMsg(" ");
                                }
                            } else {
                                return null;
                            }
                        }
                }
                type = mXmlParser.next();
            }
        } catch (Exception e) {
            LogUtil.e("FriendAddNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(mXmlStringReader);
        }
        return sysMessage;
    }

}
