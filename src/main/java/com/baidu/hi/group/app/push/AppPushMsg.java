/*
 * Holds one app push message: its app and message ids, reminder text, title and content, raw data,
 * group id, read control value, last update time, action menu entries and an optional container
 * app.
 */
package com.baidu.hi.group.app.push;

import com.baidu.hi.message.engine.UrlItem;

import java.util.List;

public class AppPushMsg {

    public long appId;

    public long msgId;

    public AppPushRemind pushInfo;

    public AppPushContent content;

    public String mData;

    public long gid;

    public int readCtrl;

    public long lastUpdate;

    public List<AppPushAction> actions;

    /**
     * The app that holds the pushing app, when it runs inside another one; null otherwise.
     */
    public AppPushContainer container;

    /**
     * Prints content under the label mRemind and leaves out pushInfo, actions and container.
     */
    @Override
    public String toString() {
        return "AppPushMsg{"
                + "mAppId=" + appId
                + ", mMsgId=" + msgId
                + ", mRemind=" + content
                + ", mData='" + mData
                + ", gid= " + gid
                + ", appReadCtrl= " + readCtrl
                + ", lastUpdate= " + lastUpdate
                + "'}";
    }

    public static class AppPushContainer {
        public long agentId;
    }

    public static class AppPushRemind {
        public String text;
    }

    public static class AppPushContent  {
        public String mContent;
        public UrlItem message;
        public String mTitle;

    }

    /**
     * One action attached to the message, with an optional menu entry describing its label, effect
     * and whether it is enabled.
     */
    public static class AppPushAction {
        public String method;
        public String extId;
        public String extPoint;
        public AppMenu menu;


        public static class AppMenu {
            public String menuDesc;
            public String menuEffect;
            public boolean enabled;
        }
    }
}
