package com.baidu.hi.luckymoney.channel.notify;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.luckymoney.channel.LuckyMoneyOpenNotify;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class LuckyMoneyOpenNotifyResponse extends BaseNotifyResponse {

    private LuckyMoneyOpenNotify openNotify;

    /**
     * constructor
     */
    public LuckyMoneyOpenNotifyResponse(BaseResponse response) {
        super(response);

        if (xml != null) {
            create();
        } else {
            LogUtil.lme("LuckyMoneyOpenNotifyResponse", "can not get xml.");
        }
    }

    private void create() {
        openNotify = parseOpenNotify(xml);
        // xml is set again here because parseOpenNotify sets it only when a luckymoney element
        // matched. This keeps the raw text even when nothing matched.
        openNotify.setXml(xml);
        openNotify.setBasementId(getBaseMsgId());
        // LuckyMoneyLogic.createNewNotifyMsg keys the notice on expireTime (s_basemsgid), as
        // QueryGetOpListResponse fills it for the offline list.
        openNotify.setExpireTime(getBaseMsgId());

    }

    /**
     * parse
     *
     * @param xml String
     * @return return
     */
    public static LuckyMoneyOpenNotify parseOpenNotify(String xml) {
        // xml must not be null, because the StringReader constructor throws before the try. Parse
        // errors are logged, and whatever was filled in so far is returned.
        final LuckyMoneyOpenNotify noti = new LuckyMoneyOpenNotify();
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);

        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            // Events other than START_TAG fall through the switch and are skipped.
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG://开始元素
                        String name = parser.getName();
                        if ("luckymoney".equals(name)) {
                            noti.setMoneyId(parser.getAttributeValue(null, "id"));
                            noti.setOpenerUid(getLongAttr(parser, "opener"));
                            noti.setOpenerLid(parser.getAttributeValue(null, "opener_name"));
                            noti.setSenderUid(getLongAttr(parser, "sender"));
                            noti.setSenderLid(parser.getAttributeValue(null, "sender_name"));
                            noti.setChatId(getLongAttr(parser, "chat_id"));
                            noti.setChatType(getIntAttr(parser, "chat_type"));
                            noti.setTotalCount(getIntAttr(parser, "total_count"));
                            noti.setRemainCount(getIntAttr(parser, "remain_count"));
                            noti.setType(getIntAttr(parser, "type"));
                            noti.setXml(xml);
                        }
                        break;
                }

                eventType = parser.next();//进入下一个元素并触发相应事件
            }
        } catch (Exception e) {
            LogUtil.lme("LuckyMoneyOpenNotifyResponse", "create", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }

        return noti;
    }

    /**
     * to  xml
     *
     * @param noti LuckyMoneyOpenNotify
     * @return return
     */
    public static String toXml(LuckyMoneyOpenNotify noti) {
        // The attribute names match those parseOpenNotify reads, so the output can be parsed back.
        // Numeric fields are written as is. A null string field comes back from escapeAttr as
        // null, and concatenation then writes it as the text "null".
        String xmlStr = "<luckymoney" + " id=\"" + escapeAttr(noti.getMoneyId()) + "\""
                + " opener=\"" + noti.getOpenerUid() + "\""
                + " opener_name=\"" + escapeAttr(noti.getOpenerLid()) + "\""
                + " sender=\"" + noti.getSenderUid() + "\""
                + " sender_name=\"" + escapeAttr(noti.getSenderLid()) + "\""
                + " chat_id=\"" + noti.getChatId() + "\""
                + " chat_type=\"" + noti.getChatType() + "\""
                + " total_count=\"" + noti.getTotalCount() + "\""
                + " remain_count=\"" + noti.getRemainCount() + "\""
                + " type=\"" + noti.getType() + "\""
                + " />" + "\r\n";

        return xmlStr;
    }

    /**
     * escapes characters that would break an xml attribute value
     */
    private static String escapeAttr(String value) {
        // A null input stays null rather than becoming an empty string.
        if (value == null) {
            return null;
        }
        // "&" must be replaced first, or the entities added by the later replacements would be
        // escaped twice. For example, a<b becomes a&lt;b, but with "&" last it would become
        // a&amp;lt;b. Single quotes are left as is because values are written inside double
        // quotes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * get open notify
     *
     * @return return
     */
    public LuckyMoneyOpenNotify getOpenNotify() {
        return openNotify;
    }
}
