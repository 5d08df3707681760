/*
 * Parses a pin-event list from a response's XML. The constructor copies the XML and runs
 * parseEvents, which takes chat id, chat type and timestamp for the whole list from the items
 * element and builds one PinEvent per item element. A PinEvent's msgData can later be decoded with
 * parseMsgData into a MsgData, whose getFirstUrl picks the link to open. Parse errors are logged,
 * and the events read before the error are kept.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.security.Base64Util;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PinEventListResponse extends BaseResponse {
    private static final String TAG = "PinEventListResponse";
    public final List<PinEvent> list;
    /**
     * These list-level values come from the items element, and each stays 0 when its attribute is
     * missing.
     */
    public long chatId;
    public int chatType;
    public long timestamp;

    public PinEventListResponse(BaseResponse response) {
        super(response);
        LogUtil.I(TAG, "PinChangeSessionListResponse::response" + response);
        xml = response.getXml();
        list = new ArrayList<>();
        if (xml != null) {
            parseEvents();
        }
    }

    /**
     * Makes a single pass over the pull-parser events and reads only start tags named items or
     * item. The reader is closed in finally on every path.
     */
    private void parseEvents() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("items".equals(parser.getName())) {
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "timestamp"))) {
                                timestamp = getLongAttr(parser, "timestamp");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_type"))) {
                                chatType = getIntAttr(parser, "chat_type");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                chatId = getLongAttr(parser, "chat_id");
                            }
                        }
                        if ("item".equals(parser.getName())) {
                            // Every attribute is copied only when it is not blank, so the PinEvent
                            // defaults of -1 or "" remain for absent ones. For example, an item
                            // element with just status="0" gives a successful event with all other
                            // fields at their defaults.
                            PinEvent event = new PinEvent();
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "corp_id"))) {
                                event.corpId = getLongAttr(parser, "corp_id");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "agent_id"))) {
                                event.agentId = getIntAttr(parser, "agent_id");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_id"))) {
                                event.chatId = getLongAttr(parser, "chat_id");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "chat_type"))) {
                                event.chatType = getIntAttr(parser, "chat_type");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "msg_data_id"))) {
                                event.msgDataId = getAttrNonBlank(parser, "msg_data_id");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "msg_data"))) {
                                event.msgData = getAttrNonBlank(parser, "msg_data");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "msg_data"))) {
                                event.msgData = getAttrNonBlank(parser, "msg_data");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "msg_data_template"))) {
                                event.msgDataTemplate = getAttrNonBlank(parser, "msg_data_template");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "msg_data_type"))) {
                                event.msgDataType = getIntAttr(parser, "msg_data_type");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "msg_data_tag"))) {
                                event.msgDataTag = getAttrNonBlank(parser, "msg_data_tag");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "status"))) {
                                event.status = getIntAttr(parser, "status");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "createtime"))) {
                                event.createTime = getLongAttr(parser, "createtime");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "timestamp"))) {
                                event.timestamp = getLongAttr(parser, "timestamp");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "uuid"))) {
                                event.uuid = getAttrNonBlank(parser, "uuid");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "agent_name"))) {
                                event.agentName = getAttrNonBlank(parser, "agent_name");
                            }
                            if (StringUtil.isNotBlank(parser.getAttributeValue(null, "updatetime"))) {
                                event.updatetime = getLongAttr(parser, "updatetime");
                            }
                            // Added even if none of its attributes were present.
                            list.add(event);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e(TAG, "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Holds one item element, where -1 and the empty string mark attributes the XML did not
     * supply.
     */
    public static class PinEvent {
        public long corpId = -1;
        public int agentId = -1;
        public long chatId = -1;
        public int chatType = -1;
        public String msgDataId = "";
        public String msgData = "";
        public String msgDataTemplate = "";
        public int msgDataType = -1;
        public String msgDataTag = "";
        public int status = -1;
        public long createTime = -1;
        public long timestamp = -1;
        public String uuid = "";
        public long updatetime = -1;
        public String agentName = "";

        /**
         * Base64-decodes msgData, turns the bytes into a string with the platform default charset
         * and reads it as a JSON object. If the text is not a JSON object, the result is null. If
         * content or clickurl is missing, the org.json getters throw, the exception is printed,
         * and the partly filled MsgData is still returned. Callers must therefore allow null
         * content and null URL fields.
         */
        public MsgData parseMsgData() {
            String s = new String(Base64Util.decode(msgData));
            MsgData data = null;
            try {
                JSONObject jsonObject = new JSONObject(s);
                data = new MsgData();
                data.title = jsonObject.optString("title", "");
                // getJSONArray throws rather than returning null when content is absent or not an
                // array.
                JSONArray jsonArray = jsonObject.getJSONArray("content");
                if (jsonArray != null) {
                    data.content = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each array element must itself be a JSON object; otherwise getJSONObject
                        // throws and the rest of the decoding is abandoned.
                        JSONObject object = jsonArray.getJSONObject(i);
                        data.content.add(object);
                    }
                }
                // Read after content, so a missing content array means the URLs are never set.
                JSONObject html = jsonObject.getJSONObject("clickurl");
                data.androidUrl = html.optString("android", "");
                data.hrefUrl = html.optString("href", "");
                data.allUrl = html.optString("all", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return data;
        }

        /**
         * Status 0 means success. Since status defaults to -1, an event without a status attribute
         * counts as failed.
         */
        public boolean isSuccess() {
            return status == 0;
        }


    }

    /**
     * Holds the decoded payload of a PinEvent; the URL fields are package-visible and are read
     * through getFirstUrl.
     */
    public static class MsgData {
        public String title;
        public List<JSONObject> content;
        String androidUrl;
        String hrefUrl;
        String allUrl;


        /**
         * Picks the first non-empty URL in the order android, href, all. For example, androidUrl
         * "" and hrefUrl "h" give "h", and all three empty or null give "".
         */
        public String getFirstUrl() {
            return !TextUtils.isEmpty(androidUrl) ? androidUrl
                    : !TextUtils.isEmpty(hrefUrl) ? hrefUrl
                            : !TextUtils.isEmpty(allUrl) ? allUrl : "";
        }
    }
}
