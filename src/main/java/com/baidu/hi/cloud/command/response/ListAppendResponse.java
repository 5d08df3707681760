/*
 * Parses the reply to list_append into the fields shared through ListResponse. The constructor
 * lets ListResponse copy the XML and status code. If the XML is non-empty, it walks the XML with a
 * pull parser: the list element sets listType and localFlag, and each item element becomes a
 * CloudListItem with server id, unique id and per-item code, added to items. XML and I/O
 * exceptions are logged, and any items read before the failure are kept.
 */
package com.baidu.hi.cloud.command.response;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * list_append响应
 */
public class ListAppendResponse extends ListResponse {

    /**
     * 构造函数
     *
     * @param response 服务器响应
     */
    public ListAppendResponse(BaseResponse response) {
        super(response);

        // Null or empty XML skips parsing, leaving items empty and listType null, so only
        // statusCode from the base reports the outcome.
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
                        if ("list".equals(parser.getName())) {
                            // The list element has to come before its items, because each item
                            // converts this listType to an int.
                            listType = parser.getAttributeValue(null, "list_type");
                            localFlag = parser.getAttributeValue(null, "flag");
                        } else if ("item".equals(parser.getName())) {
                            CloudListItem metaData = new CloudListItem();
                            metaData.setCid(getLongAttr(parser, "id"));
                            metaData.setUniqueId(getAttrNonBlank(parser, "unique_id"));
                            metaData.setCode(getIntAttr(parser, "code"));
                            // Integer.valueOf needs a numeric list_type, e.g. "2" gives every item
                            // list type 2.
                            metaData.setListType(Integer.valueOf(listType));
                            items.add(metaData);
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
            LogUtil.e("UserListAppendResponse", "", e);
        } finally {
            // Closing in finally releases the reader whether the loop ends at END_DOCUMENT or by a
            // caught exception.
            IoUtils.closeQuietly(reader);
        }

        LogUtil.d("UserListAppendResponse", toString());
    }
}
