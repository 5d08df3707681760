/*
 * While tags are parsed, collects an app or function info placeholder and an ordered list of
 * action URL placeholders; resolveItems then swaps each for the parsed item with the same id.
 * removeEmptyActions drops action URLs without a selector, and the getters expose the result by
 * index.
 */
package com.baidu.hi.message.engine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class RichMediaContainer {

    private final List<UrlItem> actionUrls = new ArrayList<>();

    private AppInfoMessage appInfo;

    public void parseElement(final XmlPullParser parser, final String tagName) {
        if ("app_info".equals(tagName)) {
            final String id = parser.getAttributeValue(null, "id");
            // Only a null id is rejected here, so an empty id still creates a placeholder, unlike
            // in the title branch.
            if (id != null) {
                appInfo = new AppInfoItem(id);
            }
        } else if ("action_url".equals(tagName)) {
            final String id = parser.getAttributeValue(null, "id");
            if (id != null) {
                final UrlItem actionUrlItem = new UrlItem(id);
                actionUrls.add(actionUrlItem);
            }
        } else if ("title".equals(tagName)) {
            final String id = parser.getAttributeValue(null, "id");
            final String type = parser.getAttributeValue(null, "type");
            if (!TextUtils.isEmpty(id)) {
                // A later app_info tag or typed title tag replaces the earlier info placeholder; a
                // title without one of these types changes nothing.
                if (type != null && type.equals("app_info")) {
                    appInfo = new AppInfoItem(id);
                } else if (type != null && type.equals("func_info")) {
                    appInfo = new FuncInfoItem(id);
                }
            }
        }
    }

    public void resolveItems(final List<BaseItem> items) {
        if (appInfo != null) {
            for (BaseItem item : items) {
                // Either info class is accepted for either placeholder type, and the first item
                // with the same id wins.
                if ((item instanceof AppInfoItem || item instanceof FuncInfoItem)
                        && appInfo.getId().equals(item.getId())) {
                    appInfo = (AppInfoMessage)item;
                    break;
                }
            }
        }
        for (int i = 0; i < actionUrls.size(); i++) {
            final UrlItem actionUrl = actionUrls.get(i);
            for (BaseItem item : items) {
                if ((item instanceof UrlItem && actionUrl.getId().equals(item.getId()))) {
                    actionUrls.set(i, (UrlItem)item);
                    break;
                }
            }
        }
    }

    public void removeEmptyActions() {
        // Walking from the end keeps the indexes not yet visited valid while entries are removed.
        for (int i = actionUrls.size() - 1; i >= 0; i--) {
            final UrlItem actionUrl = actionUrls.get(i);
            if (actionUrl != null && actionUrl.getSelector() == null) {
                actionUrls.remove(i);
            }
        }
    }

    public UrlItem getActionUrl(final int index) {
        // An index at or past the end returns null; for example, with two URLs, index 2 gives
        // null.
        return !actionUrls.isEmpty() && index < actionUrls.size() ?
                actionUrls.get(index) : null;
    }

    public int getActionUrlCount() {
        return actionUrls.size();
    }

    public AppInfoMessage getAppInfo() {
        return appInfo;
    }
}
