/*
 * Reads per-user switch settings from the field elements of the XML body, each a name/value pair,
 * and also copies the log id. Names are compared ignoring case. Only multi.online.switcher and
 * group.assistant.switcher are used, and other names are skipped. Both switches are false unless a
 * matching field sets them.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 单点数据应答
 */
public class UserGetDataResponse extends BaseResponse {

    /**
     * 多端是否在线开关
     */
    public boolean multiOnlineSwitch;

    /**
     * 群助手开关
     */
    public boolean groupAssistantSwitch;

    /**
     * 构造函数
     *
     * @param resp BaseResponse
     */
    public UserGetDataResponse(final BaseResponse resp) {
        super(resp);

        this.xml = resp.getXml();
        // The log id is copied before parsing, so it is present even if parsing fails.
        setLogId(resp.getLogId());

        if (xml != null) {
            create();
        }
    }

    /**
     * 解析xml
     */
    @SuppressWarnings(value = "DuplicateBranchesInSwitch")
    private void create() {
        XmlPullParser xpp = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            xpp.setInput(reader);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("field".equals(xpp.getName())) {
                            String key = xpp.getAttributeValue(null, "name");
                            String value = xpp.getAttributeValue(null, "value");

                            // These are two separate ifs, so a repeated field name re-evaluates
                            // and the last occurrence wins.
                            if (key.equalsIgnoreCase("multi.online.switcher")) {
                                multiOnlineSwitch = parseSwitch(value);
                            }

                            if (key.equalsIgnoreCase("group.assistant.switcher")) {
                                groupAssistantSwitch = parseSwitch(value);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("UserGetDataResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * The value is parsed as an integer, and only 1 means on. For example, "1" gives true, while
     * "0" or "2" give false.
     */
    private boolean parseSwitch(String value) {
        return Integer.valueOf(value) == 1;
    }

    @Override
    public String toString() {
        return "UserGetDataResponse{" +
                "bMultiOnline=" + multiOnlineSwitch +
                ", openGroupAssistant=" + groupAssistantSwitch +
                '}';
    }
}
