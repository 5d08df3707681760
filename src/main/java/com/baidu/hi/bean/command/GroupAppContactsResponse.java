/*
 * Parses the group app contacts reply. The constructor copies the base response and reads
 * last_query_time. When XML is present, it pull-parses that XML into a list of GroupApp entries.
 * Each group_app start tag, at any depth, becomes one GroupApp filled from seven attributes, and
 * every other event is skipped.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class GroupAppContactsResponse extends BaseResponse {

    /**
     * Stays null when the reply carried no XML; otherwise it is non-null but may be empty.
     */
    private List<GroupApp> list;

    private long lastQueryTime;

    public GroupAppContactsResponse(BaseResponse baseResponse) {
        super(baseResponse);
        this.xml = baseResponse.getXml();
        this.lastQueryTime = baseResponse.getLong("last_query_time");
        LogUtil.d("GroupAppContactsResponse", "last_query_time: " + lastQueryTime);
        // The list must exist before create() runs, because create only appends to it.
        if (this.xml != null) {
            list = new ArrayList<GroupApp>();
            create();

        }
    }

    private void create() {
        final XmlPullParser parser = Xml.newPullParser();
        final StringReader reader = new StringReader(this.xml);
        try {
            parser.setInput(reader);
            LogUtil.d("GroupAppContactsResponse", parser.getInputEncoding());
            int eventType = parser.getEventType();

            // Advances one event per pass, so nested and sibling group_app tags are all visited.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("group_app")) {
                            GroupApp app = new GroupApp();
                            app.setAgent_id(getIntAttr(parser, "agent_id"));
                            app.setGid(getLongAttr(parser, "gid"));
                            app.setLastUpdate(getLongAttr(parser, "last_update"));
                            app.setLastRead(getLongAttr(parser, "last_read"));
                            app.setUnreadCount(getIntAttr(parser, "unread_count"));
                            app.setGroupContactLastRead(getLongAttr(parser, "groupcontact_last_read"));
                            app.setGroupContactUnreadCount(getIntAttr(parser, "groupcontact_unread_count"));
                            list.add(app);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the reader is released on both the normal and the failing path.
            IoUtils.closeQuietly(reader);
        }
    }

    public List<GroupApp> getList() {
        return list;
    }

    public long getLastQueryTime() {
        return lastQueryTime;
    }

}
