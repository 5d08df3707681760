/*
 * Handles lucky-money messages by rebuilding the payload as a JSON object. After the rich-media
 * split, the first segment is parsed as XML. The text of its title, url, pic and time elements is
 * unescaped and stored as strings. The text of des is unescaped and parsed as a JSON object of its
 * own. The finished object's text becomes both display text and payload.
 */
package com.baidu.hi.xpmsg;

import android.util.Xml;

import com.baidu.hi.utils.StringUtil;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class LuckyMoneyEngine extends RichMediaEngine {

    @Override
    public String getType() {
        return TYPE_LUCKYMONEY;
    }

    @Override
    protected void fillMessage(final AppMessage message, final String content) {
        // The split leaves the first segment in the payload; it is read once here, so the
        // setPayload at the end does not affect the parse.
        super.fillMessage(message, content);
        String msg = (String) message.getPayload();
        final XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new ByteArrayInputStream(msg.getBytes()), "UTF-8");
            int eventType = xmlPullParser.getEventType();
            // Repeated elements overwrite the same key, so the last value wins, and elements that
            // never appear leave their key absent. Example: title Hi and des {"n":1} give an
            // object whose title is "Hi" and whose des is a nested object with n = 1.
            JSONObject jsonObject = new JSONObject();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String xmlNodeName = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each case reads the element's full text with nextText, which moves the
                        // parser to that element's end tag before next() advances past it.
                        switch (xmlNodeName) {
                            case "title":
                                String title = xmlPullParser.nextText();
                                if (title == null) {
                                    title = "";
                                }
                                title = StringUtil.unescapeHtmlEntities(title);
                                if(title != null) {
                                    jsonObject.put("title", title);
                                }
                                break;
                            case "des":
                                String description = xmlPullParser.nextText();
                                if (description == null) {
                                    description = "";
                                }
                                description = StringUtil.unescapeHtmlEntities(description);
                                // des must hold JSON object text; an empty or non-object value
                                // throws here and abandons the whole conversion.
                                JSONObject desObj = new JSONObject(description);
                                jsonObject.put("des", desObj);
                                break;
                            case "url":
                                String url = xmlPullParser.nextText();
                                if (url == null) {
                                    url = "";
                                }
                                url = StringUtil.unescapeHtmlEntities(url);
                                if(url != null) {
                                    jsonObject.put("url", url);
                                }
                                break;
                            case "pic":
                                String pic = xmlPullParser.nextText();
                                if (pic == null) {
                                    pic = "";
                                }
                                pic = StringUtil.unescapeHtmlEntities(pic);
                                if(pic != null) {
                                    jsonObject.put("pic", pic);
                                }
                                break;
                            case "time":
                                String time = xmlPullParser.nextText();
                                if (time == null) {
                                    time = "";
                                }
                                time = StringUtil.unescapeHtmlEntities(time);
                                if(time != null) {
                                    jsonObject.put("time", time);
                                }
                                break;
                            default:
                                break;
                        }
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
            // Both fields are set only after the loop completes, so any failure above leaves the
            // values from the split untouched.
            message.setDisplayMsg(jsonObject.toString());
            message.setPayload(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getEngineType() {
        return TYPE_LUCKYMONEY;
    }

}
