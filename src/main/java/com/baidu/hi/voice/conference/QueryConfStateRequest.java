/*
 * Builds the query_confsta request. It takes a list of conferences and, in buildBody, writes a
 * conflist element with one conf element per entry, carrying only that entry's cid. No parameters
 * are added, and the constructor is package-private. getRequestCommand returns the command the
 * matching QueryConfStateResponse answers.
 */
package com.baidu.hi.voice.conference;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.entities.ConferenceInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 查询会议状态的协议类.
 */
public class QueryConfStateRequest extends BaseMessage {

    public final List<ConferenceInfo> conferences;

    QueryConfStateRequest(final List<ConferenceInfo> conferences) {
        super("query_confsta");

        // The list is kept by reference, so entries added before buildBody runs are included in
        // the body.
        this.conferences = conferences;
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "conflist");
            // conferences must not be null. A NullPointerException is not among the caught types
            // and would propagate out of buildBody. An empty list yields an empty conflist
            // element.
            for (ConferenceInfo info : conferences) {
                serializer.startTag(null, "conf");
                serializer.attribute(null, "cid", String.valueOf(info.cid));
                serializer.endTag(null, "conf");
            }
            serializer.endTag(null, "conflist");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("MultimediaQueryConfStateRequest", "", e);
        }
        return writer.toString();
    }

    public static String getRequestCommand() {
        return getCommand() + ":" + "query_confsta";
    }
}
