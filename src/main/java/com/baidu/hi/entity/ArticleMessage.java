/*
 * Parses an app-message payload into a list of article entries by pulling XML events. Each message
 * element opens a new ArticleMessage, its title, des, url, pic and time children fill the fields,
 * and the closing tag appends the entry to the list. Tags outside a message are skipped. The list
 * is created at the start-document event and errors are only logged, so the caller may get the
 * entries read before a failure, an empty list, or null.
 */
package com.baidu.hi.entity;

import android.util.Xml;

import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.xpmsg.AppMessage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/***
 * 
 * 多图文消息
 */
public class ArticleMessage {
	public String title;
	public String url;
	public String description;
	public String picUrl;
	public String time;
	
	@Override
	public String toString() {
		return "title:" +title +",description:" +description +",url" +url +",pic:" +picUrl;
	}
	
	public static ArrayList<ArticleMessage> parseMessages(String payload) {

		ArrayList<ArticleMessage> messages = null;

		// The payload must be a String, because this cast sits outside the try; a null content
		// makes getBytes below throw inside the try, and the method then returns null.
		String content = (String)new AppMessage(payload).getPayload();
		
		XmlPullParser xmlParser = Xml.newPullParser();
		
		try {
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(content.getBytes());
			xmlParser.setInput(byteInputStream, "UTF-8");
			
			int type = 0;
			type = xmlParser.getEventType();
			
			ArticleMessage message = null;
			
			while (type != XmlPullParser.END_DOCUMENT) {

				// getName is null for text and document events; it is only read in the tag
				// branches.
				String name = xmlParser.getName();

				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					messages = new ArrayList<ArticleMessage>();
					break;
				case XmlPullParser.START_TAG:

					// 如果节点名称是message
					if (name.equals("message")) {
						message = new ArticleMessage();
						// This break leaves the event switch, so the message tag itself fills no
						// field.
						break;
					}
					// 过滤掉不是消息的内容
					if (message == null) {
						// While no message is open, child tags such as title are ignored.
						break;
					}
					switch(name) {
				    case "title":
				    	// nextText moves the parser onto this element's end tag, so the next()
				    	// call at the bottom steps past it.
				    	message.title = xmlParser.nextText();
				    	// Titles and descriptions are HTML-unescaped, with null read as empty;
				    	// url, pic and time are stored as read.
				    	message.title = (StringUtil.unescapeHtmlEntities(message.title == null ? "" : message.title));
				    	break;
				    case "des":
				    	message.description = xmlParser.nextText();
				    	message.description = (StringUtil.unescapeHtmlEntities(message.description == null ? "" : message.description));
				    	break;
				    case "url":
				    	message.url = xmlParser.nextText();
				    	break;
				    case "pic":
				    	message.picUrl = xmlParser.nextText();
				    	break;
				    case "time":
				    	message.time = xmlParser.nextText();
				    	break;
				    }
					break;
				case XmlPullParser.END_TAG:
					// Only a closing message tag with an open entry commits it; message is then
					// reset, so stray child tags after it are ignored.
					if (xmlParser.getName().equals("message") && message != null) {
						if (messages != null) {
							messages.add(message);
						}
						message = null;
						break;
					}
				}

				type = xmlParser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return messages;
	}
	
}
