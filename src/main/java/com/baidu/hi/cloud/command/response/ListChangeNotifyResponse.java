/*
 * Parses a list_change_notify message only down to which list it concerns. Only the list element
 * is read: its list_type and flag attributes fill listType and localFlag. Every other element is
 * skipped, so items stays empty. Parsing runs from the constructor after ListResponse has copied
 * the XML and status code. XML and I/O exceptions are logged, not thrown.
 */
package com.baidu.hi.cloud.command.response;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * list_change_notify响应
 */
public class ListChangeNotifyResponse extends ListResponse {

    /**
     * 构造函数
     *
     * @param response 服务器响应
     */
    public ListChangeNotifyResponse(BaseResponse response) {
        super(response);

        // Without XML, listType and localFlag stay null, and statusCode is set only if the base
        // saw type "A".
        if (xml != null && !xml.isEmpty()) {
            parseXml(xml);
        }
    }

    /**
     * 解析xml
     *
     * @param xml xml数据
     */
    private void parseXml(String xml) {
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);

        try {
            parser.setInput(reader);

            int event = parser.getEventType();

            while (XmlPullParser.END_DOCUMENT != event) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Only list elements are read; if several appear, the attributes of the
                        // last one win.
                        if ("list".equals(parser.getName())) {
                            listType = parser.getAttributeValue(null, "list_type");
                            localFlag = parser.getAttributeValue(null, "flag");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    default:
                        break;
                }

                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("UserListChangeNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }

        // Logs the resulting state even after a caught exception, since this line sits after the
        // try block.
        LogUtil.d("UserListChangeNotifyResponse", toString());
    }
}
