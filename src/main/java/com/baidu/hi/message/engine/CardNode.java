/*
 * Card-shaped message node built in two passes. parseTag records id-only placeholders for the
 * title, image, content and click URL. resolveItems later swaps each one for the parsed item with
 * the same id and the expected type. apply then passes the resolved parts to a listener in a fixed
 * order, and integer versions above 5 are reported as unsupported.
 */
package com.baidu.hi.message.engine;

import android.text.TextUtils;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CardNode extends MsgEngine {

    private TextItem titleItem;
    private ImageItem imageItem;
    private TextItem contentItem;
    private UrlItem clickUrlItem;

    CardNode(String id, String version) {
        super(id, version);
    }

    @Override
    public void parseTag(XmlPullParser parser, String xmlName) {
        if (parser == null || TextUtils.isEmpty(xmlName)) {
            return;
        }

        super.parseTag(parser, xmlName);

        // A title tag is used only while getActionsBar() still returns null; once an actions bar
        // exists, later title tags are ignored.
        if ("title".equals(xmlName) && getActionsBar() == null) {
            String id = parser.getAttributeValue(null, "id");
            // A tag without an id creates no placeholder, so that slot stays null.
            if (!TextUtils.isEmpty(id)) {
                titleItem = new TextItem(id);
            }

        } else if ("img".equals(xmlName)) {
            String id = parser.getAttributeValue(null, "id");
            if (!TextUtils.isEmpty(id)) {
                imageItem = new ImageItem(id);
            }

        } else if ("content".equals(xmlName)) {
            String id = parser.getAttributeValue(null, "id");
            if (!TextUtils.isEmpty(id)) {
                contentItem = new TextItem(id);
            }

        } else if ("click_url".equals(xmlName)) {
            String id = parser.getAttributeValue(null, "id");
            if (!TextUtils.isEmpty(id)) {
                clickUrlItem = new UrlItem(id);
            }
        }
    }

    @Override
    public void resolveItems(List<BaseItem> items) {
        // Because of the else-if chain, one item fills at most one slot, tried in the order title,
        // image, content, click URL. An item whose id matches but whose type differs leaves the
        // placeholder in place.
        for (BaseItem item : items) {
            if (titleItem != null && titleItem.getId()
                    != null && titleItem.getId().equals(item.getId())
                    && item instanceof TextItem) {
                titleItem = (TextItem)item;

            } else if (imageItem != null && imageItem.getId()
                    != null && imageItem.getId().equals(item.getId()) && item instanceof ImageItem) {
                imageItem = (ImageItem)item;

            } else if (contentItem != null && contentItem.getId()
                    != null && contentItem.getId().equals(item.getId())
                    && item instanceof TextItem) {
                contentItem = (TextItem)item;

            } else if (clickUrlItem != null && clickUrlItem.getId()
                    != null && clickUrlItem.getId().equals(item.getId())
                    && item instanceof UrlItem) {
                clickUrlItem = (UrlItem)item;
            }
        }

        // The actions bar resolves against the same full list.
        if (actionsBar != null) {
            actionsBar.resolveItems(items);
        }
    }

    @Override
    public boolean supportsVersion() {
        // Numeric versions are compared as numbers, so versions 6 and 10 are both rejected.
        // Versions that are not plain integers fall back to a string comparison.
        String version = getVersion();
        try {
            return Integer.parseInt(version) <= 5;
        } catch (NumberFormatException e) {
            // Example: "4.1" fails parseInt, and "5".compareTo("4.1") is positive, so it is
            // supported; "5.1" gives a negative result and is rejected.
            return "5".compareTo(version) >= 0;
        }
    }

    public TextItem getTitle() {
        return titleItem;
    }

    private ImageItem getImage() {
        return imageItem;
    }

    public TextItem getContent() {
        return contentItem;
    }

    public void setContent(TextItem text) {
        contentItem = text;
    }

    public UrlItem getClickUrl() {
        return clickUrlItem;
    }

    public void apply(MsgEngine.BarListener listener) {
        if (listener == null) {
            return;
        }

        if (getContent() != null) {
            listener.onTextAttached(getContent());
        }

        if (getImage() != null) {
            listener.onImageAttached(getImage());
        }

        // A click URL without a selector is not attached; the listener's click handling is cleared
        // instead.
        if (getClickUrl() != null && getClickUrl().getSelector() != null) {
            listener.onUrlAttached(getClickUrl());
        } else {
            listener.clearListener();
        }

        // The title goes to onTextRemoved after the content, image and click handling have been
        // set.
        if (getTitle() != null) {
            listener.onTextRemoved(getTitle());
        }

        if (getActionsBar() != null) {
            listener.onBarAttached(getActionsBar());
            // App info is reported only when an actions bar exists.
            if (getActionsBar().getAppInfo() != null) {
                listener.onCardAttached(getActionsBar().getAppInfo());
            }
        }

    }
}
