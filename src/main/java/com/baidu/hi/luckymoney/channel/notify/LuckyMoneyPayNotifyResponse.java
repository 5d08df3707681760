/*
 * Turns a lucky-money pay push into a LuckyMoneyPayNotify. The constructor calls create only when
 * the inherited xml is non-null; otherwise it logs an error and getPayNotify returns null. create
 * runs parsePayNotify and then sets the base message id on the result. parsePayNotify reads the
 * code, id, chat and type attributes of each luckymoney element.
 */
package com.baidu.hi.luckymoney.channel.notify;

import android.support.annotation.NonNull;
import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.luckymoney.channel.LM_CHANNEL_CODE;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyPayNotify;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class LuckyMoneyPayNotifyResponse extends BaseNotifyResponse {

    private LuckyMoneyPayNotify payNotify;

    /**
     * constructor
     */
    public LuckyMoneyPayNotifyResponse(BaseResponse response) {
        super(response);

        if (xml != null) {
            // Skipped on null xml because new StringReader(null) would throw.
            create();
        } else {
            LogUtil.lme("LuckyMoneyPayNotifyResponse", "can not get xml.");
        }
    }

    private void create() {
        payNotify = parsePayNotify(xml);
        payNotify.setBasementId(getBaseMsgId());
    }

    /**
     * parser LuckyMoneyPayNotify from String
     *
     * @param xml String
     * @return LuckyMoneyPayNotify
     */
    @NonNull
    public static LuckyMoneyPayNotify parsePayNotify(String xml) {
        // Created up front so the NonNull contract holds even when parsing fails: the caller gets
        // an empty or partly filled notice, never null.
        final LuckyMoneyPayNotify noti = new LuckyMoneyPayNotify();
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG://开始元素
                        final String name = parser.getName();
                        // Other tags are skipped without reading attributes; a later luckymoney
                        // tag overwrites the values of an earlier one.
                        if (!"luckymoney".equals(name)) {
                            break;
                        }
                        // The raw integer code is mapped to an LM_CHANNEL_CODE before it is
                        // stored.
                        noti.setCode(LM_CHANNEL_CODE.parse(getIntAttr(parser, "code")));
                        noti.setMoneyId(parser.getAttributeValue(null, "id"));
                        noti.setChatId(getLongAttr(parser, "chat_id"));
                        noti.setChatType(getIntAttr(parser, "chat_type"));
                        noti.setType(getIntAttr(parser, "type"));
                        noti.setXml(xml);
                        break;
                    default:
                        break;
                }

                eventType = parser.next();//进入下一个元素并触发相应事件
            }
        } catch (Exception e) {
            // Any parser or attribute error ends the loop here and is only logged; the reader is
            // still closed in finally.
            LogUtil.lme("LuckyMoneyPayNotifyResponse", "create", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }

        return noti;
    }

    /**
     * get pay notify
     *
     * @return return
     */
    public LuckyMoneyPayNotify getPayNotify() {
        return payNotify;
    }
}
