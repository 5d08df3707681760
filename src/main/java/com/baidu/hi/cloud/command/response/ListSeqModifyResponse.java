/*
 * Parses the reply to list_seq_modify, reading only the list element's list_type and flag into
 * listType and localFlag. No items or sequence are kept from it. Parsing happens in the
 * constructor after ListResponse has taken the XML and status code, and is skipped for null or
 * empty XML. Pull-parser and I/O exceptions are logged, and the reader is closed in finally in
 * both cases.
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
 * list_seq_modify响应
 */
public class ListSeqModifyResponse extends ListResponse {

    /**
     * 构造函数
     *
     * @param response 服务器响应
     */
    public ListSeqModifyResponse(BaseResponse response) {
        super(response);
        // When parsing is skipped, only statusCode from the base tells the outcome.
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
                        // Every other start tag is ignored, so items and sequence stay at their
                        // initial values whatever the XML holds.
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
            LogUtil.e("UserListSeqModifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }

        LogUtil.d("UserListSeqModifyResponse", toString());
    }
}
