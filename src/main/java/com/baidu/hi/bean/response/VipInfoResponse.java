package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.ChatTopInfo;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns a vip_info element of the XML body into a ChatTopInfo holding the chat id, chat type, set
 * flag and set time. vipInfo stays null when no such element appears, and each later vip_info
 * replaces the earlier object.
 */
public class VipInfoResponse extends BaseResponse {

    public ChatTopInfo vipInfo;

    public VipInfoResponse(BaseResponse base) {
        super(base);
        this.xml = base.getXml();
        this.setLogId(base.getLogId());
        if (this.xml != null) {
            this.create();
        }
    }

    private void create() {
        final XmlPullParser parser = Xml.newPullParser();
        final StringReader stringReader = new StringReader(this.xml);
        try {
            parser.setInput(stringReader);

            int eventType = parser.getEventType();
            do {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("vip_info".equals(parser.getName())) {
                            vipInfo = new ChatTopInfo();
                            // Absent or non-numeric attributes give 0 through getLongAttr and
                            // getIntAttr.
                            vipInfo.setChatId(this.getLongAttr(parser, "chat_id"));
                            vipInfo.setChatType(this.getIntAttr(parser, "chat_type"));
                            vipInfo.setTop(this.getIntAttr(parser, "is_set"));
                            // set_time is multiplied by 1000 before it is stored; for example,
                            // 1500 becomes 1500000. The product is a long.
                            vipInfo.setTopTime(this.getLongAttr(parser, "set_time") * 1000L);
                        }
                        break;
                }
                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);

        } catch (final XmlPullParserException | IOException e) {
            // Errors are logged and stop parsing, and a vipInfo already built is kept.
            LogUtil.e("UserSetTopNotifyResponse", "", e);
            return;
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }

}
