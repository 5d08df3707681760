/*
 * List-style message node. parseTag adds a generic id-only placeholder to the inherited item list
 * for each item tag and records an untyped title. resolveItems swaps the title for the parsed text
 * item with the same id, then lets the base class resolve the rest. apply sends the title and each
 * item to a listener by runtime type, and integer versions above 3 are reported as unsupported.
 */
package com.baidu.hi.message.engine;

import android.text.TextUtils;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ListCard extends MsgEngine {

    private TextItem titleItem;

    ListCard(String id, String version) {
        super(id, version);
    }

    @Override
    public void parseTag(XmlPullParser parser, String xmlName) {
        if (parser == null || TextUtils.isEmpty(xmlName)) {
            return;
        }

        super.parseTag(parser, xmlName);

        if ("item".equals(xmlName)) {
            String id = parser.getAttributeValue(null, "id");
            if (!TextUtils.isEmpty(id)) {
                BaseItem item = new BaseItem(id);
                items.add(item);
            }
        } else if ("title".equals(xmlName)) {
            String id = parser.getAttributeValue(null, "id");
            String type = parser.getAttributeValue(null, "type");
            // A title that carries any type attribute is skipped here.
            if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(type)) {
                titleItem = new TextItem(id);
            }
        }
    }

    @Override
    public void resolveItems(List<BaseItem> items) {
        for (BaseItem item : items) {
            if (titleItem != null && titleItem.getId()
                    != null && titleItem.getId().equals(item.getId())
                    && item instanceof TextItem) {
                titleItem = (TextItem)item;
            }
        }

        super.resolveItems(items);

    }

    @Override
    public boolean supportsVersion() {
        // Whole-number versions are compared as numbers; any other version falls back to a
        // string comparison.
        try {
            return Integer.parseInt(getVersion()) <= 3;
        } catch (NumberFormatException e) {
            // Example: "2.5" is not an integer, and "3".compareTo("2.5") is positive, so it is
            // supported.
            return "3".compareTo(getVersion()) >= 0;
        }
    }

    private TextItem getTitle() {
        return titleItem;
    }

    public void apply(BarListener listener) {
        if (listener == null) {
            return;
        }

        if (getTitle() != null) {
            listener.onTextRemoved(getTitle());
        }

        // An item that is still a plain BaseItem placeholder matches none of the branches and is
        // skipped; a URL item is attached only when it has a selector.
        int size = getItemCount();
        for (int i = 0; i < size; i++) {
            BaseItem item = getItem(i);
            if (item != null) {
                if (item instanceof AppInfoItem) {
                    listener.onCardAttached((AppInfoItem)item);
                } else if (item instanceof ImageItem) {
                    listener.onImageAttached((ImageItem)item);
                } else if (item instanceof TextItem) {
                    listener.onTextAttached((TextItem)item);
                } else if (item instanceof UrlItem) {
                    if (((UrlItem)item).getSelector() != null) {
                        listener.onUrlAttached((UrlItem)item);
                    }
                }
            }
        }

        // The actions bar and its app info are reported last, after every list item.
        if (getActionsBar() != null) {
            listener.onBarAttached(getActionsBar());
            if (getActionsBar().getAppInfo() != null) {
                listener.onCardAttached(getActionsBar().getAppInfo());
            }
        }
    }
}
