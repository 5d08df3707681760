/*
 * Application-info item filled from the current tag after the parent's own parse succeeds: app_id
 * and app_name are always read, and robot_uid is read only when it is present.
 */
package com.baidu.hi.message.engine;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class AppInfoItem extends AppInfoMessage {

    private long appId;
    private long robotUid;

    public AppInfoItem() {
        super();
    }

    public AppInfoItem(String itemId) {
        super(itemId);
    }

    public long getAppId() {
        return this.appId;
    }

    @Override
    public BaseItem parseXml(final XmlPullParser parser) {
        final BaseItem item = super.parseXml(parser);
        if (item != null) {
            // app_id must be a decimal number; a missing or non-numeric value makes Long.parseLong
            // throw NumberFormatException.
            appId = Long.parseLong(parser.getAttributeValue(null, "app_id"));
            setName(parser.getAttributeValue(null, "app_name"));
            final String robotUidStr = parser.getAttributeValue(null, "robot_uid");
            // An absent or empty robot_uid leaves the field unchanged, which is 0 on a fresh item.
            if (!TextUtils.isEmpty(robotUidStr)) {
                robotUid = Long.parseLong(robotUidStr);
            }
        }
        return item;
    }

    @Override
    public String toString() {
        return "AppInfoItem{" +
                "mAppId=" + appId +
                ", mAppName='" + getName() + '\'' +
                ", mRobotUid=" + robotUid +
                '}';
    }
}
