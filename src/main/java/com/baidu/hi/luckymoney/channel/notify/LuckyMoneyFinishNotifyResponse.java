/*
 * Turns a lucky-money finish push into a FinishNotify. The constructor calls create only when the
 * inherited xml is non-null. create parses that xml with parseFinishNotify and stamps the base
 * message id onto the result, which getFinishNotify returns. When xml is null, only an error is
 * logged and the notice stays null.
 */
package com.baidu.hi.luckymoney.channel.notify;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.luckymoney.channel.model.FinishNotify;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class LuckyMoneyFinishNotifyResponse extends BaseNotifyResponse {

    private FinishNotify finishNotify;

    /**
     * constructor
     */
    public LuckyMoneyFinishNotifyResponse(BaseResponse response) {
        super(response);
        // A null xml would make new StringReader throw, so create is skipped and getFinishNotify
        // returns null; callers must handle that.
        if (xml != null) {
            create();
        } else {
            LogUtil.lme("LuckyMoneyFinishNotifyResponse", "can not get xml.");
        }
    }

    private void create() {
        // parseFinishNotify always returns an object, even after a parse error, so setting the id
        // here does not hit a null.
        finishNotify = parseFinishNotify(xml);
        finishNotify.setBasementId(getBaseMsgId());
    }

    /**
     * parse
     *
     * @param xml String
     * @return return
     */
    public static FinishNotify parseFinishNotify(String xml) {
        // Built before parsing, so a failed or partial parse still returns whatever attributes
        // were already set.
        final FinishNotify noti = new FinishNotify();
        XmlPullParser parser;
        parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG://开始元素
                        String name = parser.getName();
                        // Only luckymoney start tags are read; if several appear, the last one's
                        // attributes overwrite the earlier ones.
                        if ("luckymoney".equals(name)) {
                            noti.setMoneyId(parser.getAttributeValue(null, "id"));
                            noti.setChatId(getLongAttr(parser, "chat_id"));
                            noti.setChatType(getIntAttr(parser, "chat_type"));
                            noti.setTotalCount(getIntAttr(parser, "total_count"));
                            noti.setRemainCount(getIntAttr(parser, "remain_count"));
                            noti.setTotalMoney(getIntAttr(parser,"total_money"));
                            noti.setType(getIntAttr(parser, "type"));
                            noti.setSenderUid(getLongAttr(parser, "sender"));
                            noti.setExtraInfo(parser.getAttributeValue(null, "sender_name"));
                            noti.setXml(xml);
                        }
                        break;
                    default:
                        break;
                }

                eventType = parser.next();//进入下一个元素并触发相应事件
            }
        } catch (Exception e) {
            // Errors are only logged; the partly filled notice is still returned below.
            LogUtil.lme("LuckyMoneyFinishNotifyResponse", "create", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return noti;
    }

    /**
     * get finish notify
     *
     * @return return
     */
    public FinishNotify getFinishNotify() {
        return finishNotify;
    }
}
