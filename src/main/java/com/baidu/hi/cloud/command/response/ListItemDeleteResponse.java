/*
 * Parses the reply to list_item_delete. After ListResponse copies the XML and status, the
 * constructor runs one pull-parser pass when the XML is non-empty. The list element supplies
 * listType and localFlag. Each item element becomes a CloudListItem holding its server id and the
 * list type, appended to items in document order. XML and I/O exceptions are logged and end the
 * pass, and items parsed before the failure are kept.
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
 * list_item_delete响应
 */
public class ListItemDeleteResponse extends ListResponse {

    /**
     * 构造函数
     *
     * @param response 服务器响应
     */
    public ListItemDeleteResponse(BaseResponse response) {
        super(response);
        // Null or empty XML leaves items empty, so callers then rely on statusCode alone.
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
                            // This has to be read before any item, since items convert listType
                            // with Integer.valueOf; note that the attribute read here is flag,
                            // while the request writes local_flag.
                            listType = parser.getAttributeValue(null, "list_type");
                            localFlag = parser.getAttributeValue(null, "flag");
                        } else if ("item".equals(parser.getName())) {
                            CloudListItem metaData = new CloudListItem();
                            // Only the id is taken from each item; unlike the list_append reply,
                            // no unique id or per-item code is read.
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
            LogUtil.e("UserListItemDeleteResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }

        LogUtil.d("UserListItemDeleteResponse", toString());
    }
}
