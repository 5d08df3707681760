/*
 * Handles email notices. After the rich-media step splits the transformed output, the payload part
 * is read as XML, and the text of its des element, with HTML entities unescaped, becomes both
 * display text and payload.
 */
package com.baidu.hi.xpmsg;

import android.util.Xml;

import com.baidu.hi.utils.StringUtil;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;

public class EmailEngine extends RichMediaEngine {



    @Override
    public String getType() {
        return TYPE_EMAIL;
    }

    @Override
    protected void fillMessage(final AppMessage message, final String content) {
        // Runs the rich-media split first so the payload holds the first segment, which is then
        // parsed here.
        super.fillMessage(message, content);
        String msg = (String) message.getPayload();
        final XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new ByteArrayInputStream(msg.getBytes()), "UTF-8");
            int eventType = xmlPullParser.getEventType();
            // Each des element overwrites the previous one, so the last one wins; with none, the
            // values set by the split stay.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String xmlNodeName = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xmlNodeName.equals("des")) {                    // email通知
                            String description = xmlPullParser.nextText();
                            if (description == null) {
                                description = "";
                            }
                            description = StringUtil.unescapeHtmlEntities(description);
                            message.setDisplayMsg(description);
                            message.setPayload(description);
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getEngineType() {
        return TYPE_EMAIL;
    }

}
