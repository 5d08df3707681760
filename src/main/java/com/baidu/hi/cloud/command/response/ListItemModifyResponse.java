/*
 * Parses the reply to list_item_modify in the same way as the delete reply. The constructor lets
 * ListResponse copy the XML and status code, then parses when the XML is non-empty. The list
 * element fills listType and localFlag. Every item element adds a CloudListItem that carries only
 * its server id and numeric list type. Parser and I/O exceptions are logged, the reader is closed
 * in finally, and the state is logged at debug level.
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
 * list_item_modify响应
 */
public class ListItemModifyResponse extends ListResponse {
    /**
     * 构造函数
     *
     * @param response 服务器响应
     */
    public ListItemModifyResponse(BaseResponse response) {
        super(response);
        // Skipping on null or empty XML leaves items empty and listType null; the base has already
        // set statusCode for type "A" replies.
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
                            // Items read later convert this value with Integer.valueOf, so
                            // list_type must be numeric and must appear on an earlier element than
                            // the items.
                            listType = parser.getAttributeValue(null, "list_type");
                            localFlag = parser.getAttributeValue(null, "flag");
                        } else if ("item".equals(parser.getName())) {
                            CloudListItem metaData = new CloudListItem();
                            // The server id is the only per-item value kept, so callers can match
                            // returned items to the modified ones by id, for example id 42 in the
                            // request and id 42 here.
                            metaData.setCid(getLongAttr(parser, "id"));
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
            LogUtil.e("UserListItemModifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }

        LogUtil.d("UserListItemModifyResponse", toString());
    }
}
