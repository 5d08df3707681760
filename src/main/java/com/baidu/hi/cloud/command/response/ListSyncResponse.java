/*
 * Parses the reply to list_sync, the fullest list response. In the constructor, after ListResponse
 * copies the XML and status code, a pull-parser pass runs over the XML. It reads the list element
 * into listType, timestamp, localFlag and mode, and a sequence element into sequence. Each item
 * element becomes a CloudListItem with server id, unique id, decoded data bytes and list type,
 * appended to items. The mode is parsed to Command.Mode change or list, or to null for any other
 * value.
 */
package com.baidu.hi.cloud.command.response;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.security.CryptoUtil;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * list_sync响应
 */
public class ListSyncResponse extends ListResponse {

    /**
     * 构造函数
     *
     * @param response 服务器响应
     */
    public ListSyncResponse(BaseResponse response) {
        super(response);
        // Null or empty XML leaves timestamp, mode, sequence and items unset.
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
                        // The list element has to come before its items, since each item takes its
                        // list type from listType; if another list element follows, its values
                        // overwrite the earlier ones.
                        if ("list".equals(parser.getName())) {
                            listType = parser.getAttributeValue(null, "list_type");
                            timestamp = parser.getAttributeValue(null, "timestamp");
                            localFlag = parser.getAttributeValue(null, "flag");
                            // An absent or unrecognised mode attribute gives null, so mode must be
                            // null-checked.
                            mode = Command.Mode.parse(parser.getAttributeValue(null, "mode"));
                        } else if ("sequence".equals(parser.getName())) {
                            // Reads the list attribute of a sequence element; sequence stays null
                            // when the reply has none.
                            sequence = parser.getAttributeValue(null, "list");
                        } else if ("item".equals(parser.getName())) {
                            CloudListItem metaData = new CloudListItem();
                            metaData.setCid(getLongAttr(parser, "id"));
                            metaData.setUniqueId(getAttrNonBlank(parser, "unique_id"));
                            // The data attribute holds Base64 text, and it is decoded to bytes
                            // here, the reverse of what ListAppendRequest and
                            // ListItemModifyRequest do when sending.
                            metaData.setData(CryptoUtil.decodeBase64String(getAttrNonBlank(parser, "data")));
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
            // A failure mid-document keeps the items parsed so far, so a caller can see a partial
            // list next to the parsed timestamp.
            LogUtil.e("UserListSyncResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }

        LogUtil.d("UserListSyncResponse", toString());
    }
}
