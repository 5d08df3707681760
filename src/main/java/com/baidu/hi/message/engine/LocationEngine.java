/*
 * Handles location messages in two phases. While the engine element is read, the title, addr and
 * location child tags create placeholder items that hold only an id. When the engine closes,
 * resolveItems swaps each placeholder for the content item with that id and a matching type, and
 * dispatch then hands the resulting items to a listener.
 */
package com.baidu.hi.message.engine;

import android.text.TextUtils;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LocationEngine extends MsgEngine {
    private TextItem titleItem;
    private TextItem addrItem;
    private LocationItem locationItem;

    LocationEngine(final String type, final String version) {
        super(type, version);
    }

    @Override
    public void parseTag(final XmlPullParser parser, final String tagName) {
        if (parser == null || TextUtils.isEmpty(tagName)) {
            return;
        }

        // this engine only handles these three tags
        switch (tagName) {
            // super.parseTag is never called, so actions_bar and bottom_bar children are not
            // parsed for this engine.
            case "title":
                String id = parser.getAttributeValue(null, "id");
                titleItem = new TextItem(id);

                break;
            case "addr":
                id = parser.getAttributeValue(null, "id");
                addrItem = new TextItem(id);

                break;
            case "location":
                id = parser.getAttributeValue(null, "id");
                locationItem = new LocationItem(id);

                break;
            default:
                break;
        }
    }

    @Override
    public void resolveItems(final List<BaseItem> items) {
        // Slots are tried in order title, address, location, and continue stops one item from
        // filling two slots. If several items share an id, the last one wins, since a resolved
        // item keeps that id.
        for (BaseItem item : items) {
            if (titleItem != null && titleItem.getId() != null
                    && titleItem.getId().equals(item.getId())
                    && item instanceof TextItem) {
                titleItem = (TextItem) item;

                continue;
            }

            if (addrItem != null && addrItem.getId() != null
                    && addrItem.getId().equals(item.getId())
                    && item instanceof TextItem) {
                addrItem = (TextItem) item;

                continue;
            }

            if (locationItem != null && locationItem.getId() != null
                    && locationItem.getId().equals(item.getId())
                    && item instanceof LocationItem) {
                locationItem = (LocationItem) item;
            }
        }
    }

    @Override
    public boolean supportsVersion() {
        // This is a string comparison, not a numeric one: "0" and "1" pass, "2" gives -1 and
        // fails, and "10" fails too because it sorts after "1".
        return "1".compareTo(getVersion()) >= 0;
    }

    public TextItem getTitleItem() {
        return titleItem;
    }

    public TextItem getAddrItem() {
        return addrItem;
    }

    public LocationItem getLocationItem() {
        return locationItem;
    }

    /**
     * Each non-null item gets its own callback before onAll, which fires only when all three
     * exist. An unresolved placeholder is non-null and is passed with just its id.
     */
    public void dispatch(LocationListener listener) {
        if (listener != null) {
            if (getTitleItem() != null) {
                listener.onTitle(getTitleItem());
            }
            if (getAddrItem() != null) {
                listener.onAddress(getAddrItem());
            }

            if (getLocationItem() != null) {
                listener.onLocation(getLocationItem());
            }
            if (getTitleItem() != null && getAddrItem() != null && getLocationItem() != null) {
                listener.onAll(getTitleItem(),getAddrItem(),getLocationItem());
            }

        }
    }
}
