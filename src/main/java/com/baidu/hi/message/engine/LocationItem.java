/*
 * Location content item: parseXml reads the id through the base class, then latitude and longitude
 * as doubles, plus the image and location URL strings. The id-only constructor makes the
 * placeholders that LocationEngine later swaps for a parsed item.
 */
package com.baidu.hi.message.engine;

import org.xmlpull.v1.XmlPullParser;

public class LocationItem extends BaseItem {

    private double latitude;
    private double longitude;
    private String imgUrl;
    private String locationUrl;

    LocationItem() {
        super();
    }

    LocationItem(final String id) {
        super(id);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLocationUrl() {
        return locationUrl;
    }

    @Override
    public BaseItem parseXml(final XmlPullParser parser) {
        if (super.parseXml(parser) == null) {
            return null;
        }

        // Double.valueOf throws NumberFormatException for non-numeric text, which the parser's
        // outer catch logs.
        latitude = Double.valueOf(parser.getAttributeValue(null, "latitude"));
        longitude = Double.valueOf(parser.getAttributeValue(null, "longitude"));
        imgUrl = parser.getAttributeValue(null, "img_url");
        locationUrl = parser.getAttributeValue(null, "location_url");

        return this;
    }
}
