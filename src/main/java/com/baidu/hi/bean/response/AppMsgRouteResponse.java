/*
 * Builds a route reply from a base response. The msg_id header is taken from the base, then the
 * XML body is walked with a pull parser. Attributes of app_msg, ext_resp and menu_status and the
 * text of data are stored in fields. Elements are handled as they appear, so a repeated tag
 * overwrites earlier values, and unlisted tags are ignored.
 */
package com.baidu.hi.bean.response;

import android.util.Log;
import android.util.Xml;

import com.baidu.hi.utils.IoUtils;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppMsgRouteResponse extends BaseResponse {

    private String method;
    private final String msgId;
    public boolean enabled;
    public String menuEffect;
    public String menuDesc;
    public long agentId;
    public String extPoint;
    public String extId;
    public int routeCode;
    public String data;

    public AppMsgRouteResponse(final BaseResponse base) {
        super(base);
        this.xml = base.getXml();
        // getString removes msg_id from the base's header map, so a later read of it on base
        // returns null.
        this.msgId = base.getString("msg_id");

        if (xml != null) {

            final XmlPullParser parser = Xml.newPullParser();
            final StringReader reader = new StringReader(this.xml);
            try {
                parser.setInput(reader);
                Log.w("AppMsgRouteResponse", "AppMsgRouteResponse: "
                        + parser.getInputEncoding());

                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                    // 2 is the value of XmlPullParser.START_TAG; every other event goes straight
                    // to parser.next().
                    case 2: // start_tag
                        final String tag = parser.getName();
                        switch (tag) {
                        case "app_msg":
                            this.agentId = getLongAttr(parser, "app_id");
                            break;

                        case "ext_resp":
                            this.extPoint = getAttrNonBlank(parser, "ext_point");
                            this.extId = getAttrNonBlank(parser, "ext_id");
                            this.method = getAttrNonBlank(parser, "method");
                            // An absent or non-numeric code gives 0, and an absent app_id above
                            // gives 0 the same way.
                            this.routeCode = getIntAttr(parser, "code");
                            break;

                        case "data":
                            // nextText returns the element's text, empty when the element closes
                            // at once, and leaves the parser on its end tag.
                            this.data = parser.nextText();
                            break;

                        case "menu_status":
                            // Only a value equal to true, ignoring case, sets enabled; an absent
                            // attribute means false.
                            this.enabled = getBoolAttr(parser, "enabled");
                            this.menuEffect = getAttrNonBlank(parser,
                                    "menu_effect");
                            this.menuDesc = getAttrNonBlank(parser, "menu_desc");
                            break;
                        }
                        break;
                    }
                    event = parser.next(); // 获取下一个事件类型
                }
            } catch (final XmlPullParserException e) {
                // Parsing stops on error, and the fields keep whatever was set before it.
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }
    }

}
