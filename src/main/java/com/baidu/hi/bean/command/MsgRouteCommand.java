/*
 * Builds an app message-routing request that wraps a data payload for a given app id. The three
 * constructors choose which optional parts the body gets: none, a container provider, or an
 * extension-point request; ident is passed to the parent unchanged. buildContent emits the app_msg
 * element and adds each optional part only when its fields are non-empty.
 */
package com.baidu.hi.bean.command;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class MsgRouteCommand extends AppCommand {

    private final long appId;

    private final String mData;

    /**
     * Set only by the container constructor; it stays null otherwise, which skips the container
     * element.
     */
    private String containerAppId;

    /**
     * These three fields are set together by the extension constructor, and they produce ext_req
     * only when all three are non-empty.
     */
    private String extPoint;

    private String extId;

    private String extMethod;

    public MsgRouteCommand(long appId, String data, String ident) {
        super("msg_route", "1.0", ident);
        this.appId = appId;
        mData = data;
    }

    public MsgRouteCommand(long appId, String data, String containerAppId, String ident) {
        super("msg_route", "1.0", ident);
        this.appId = appId;
        mData = data;
        this.containerAppId = containerAppId;
    }

    public MsgRouteCommand(long appId, String data, String ident, String extPoint, String extId,
            String extMethod) {
        super("msg_route", "1.0", ident);
        this.appId = appId;
        mData = data;
        this.extPoint = extPoint;
        this.extId = extId;
        this.extMethod = extMethod;
    }

    @Override
    protected String buildContent() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {

            serializer.setOutput(writer);

            serializer.startTag(null, "app_msg");

            // XmlPull requires attributes before any child content, so app_id is written right
            // after the start tag.
            serializer.attribute(null, "app_id", String.valueOf(appId));

            if (!TextUtils.isEmpty(containerAppId)) {
                serializer.startTag(null, "container");
                serializer.startTag(null, "provider");
                serializer.attribute(null, "app_id", containerAppId);
                serializer.endTag(null, "provider");
                serializer.endTag(null, "container");
            }

            serializer.startTag(null, "data");

            // The serializer escapes the payload as text, so markup inside mData arrives as
            // characters, not elements.
            serializer.text(mData);

            serializer.endTag(null, "data");
            
            // If any of the three is empty, no ext_req is written at all rather than a partial
            // one.
            if (!TextUtils.isEmpty(extPoint) && !TextUtils.isEmpty(extId)
                    && !TextUtils.isEmpty(extMethod)) {
                serializer.startTag(null, "ext_req");

                serializer.attribute(null, "ext_point", extPoint);
                serializer.attribute(null, "ext_id", extId);
                serializer.attribute(null, "method", extMethod);

                serializer.endTag(null, "ext_req");
            }

            serializer.endTag(null, "app_msg");

            serializer.endDocument();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    public static String getCommandName() {
        return "app:msg_route";
    }

}
