/*
 * Image item whose parseXml copies the current tag's image attributes into fields after a
 * successful base parse and returns itself, or returns null when the base parse fails. Dimensions,
 * times and checksums stay as strings; only the original size is turned into a number.
 */
package com.baidu.hi.message.engine;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class ImageItem extends BaseItem {

    private String md5;
    private String timeStamp;
    private String name;
    private String originalMd5;
    private long originalSize;
    private String originalTime;
    private String width;
    private String height;
    private String originalWidth;
    private String originalHeight;
    private String mUrl;
    private String originalUrl;

    public ImageItem() {

    }

    /**
     * Message nodes use this constructor to make the placeholder that resolveItems later replaces
     * with the parsed item of the same id.
     */
    public ImageItem(String id) {
        super(id);
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public BaseItem parseXml(XmlPullParser parser) {
        BaseItem item = super.parseXml(parser);
        if (item == null) {
            return null;
        }

        md5 = parser.getAttributeValue(null, "md5");
        timeStamp = parser.getAttributeValue(null, "t");

        name = parser.getAttributeValue(null, "n");
        originalMd5 = parser.getAttributeValue(null, "o_md5");

        final String originalSizeStr = parser.getAttributeValue(null, "o_size");
        // o_size is parsed only when it is non-empty and all digits, so a value such as 12a leaves
        // originalSize at 0 on a fresh item. A digit string longer than a long can hold still
        // makes parseLong throw.
        if (!TextUtils.isEmpty(originalSizeStr)) {
            if (TextUtils.isDigitsOnly(originalSizeStr)) {
                originalSize = Long.parseLong(originalSizeStr);
            }
        }

        originalTime = parser.getAttributeValue(null, "o_t");
        width = parser.getAttributeValue(null, "w");
        height = parser.getAttributeValue(null, "h");
        originalWidth = parser.getAttributeValue(null, "o_w");
        originalHeight = parser.getAttributeValue(null, "o_h");
        mUrl = parser.getAttributeValue(null, "url");
        originalUrl = parser.getAttributeValue(null, "o_url");

        return this;
    }


    @Override
    public String toString() {
        return "ImageItem{" +
                "mMd5='" + md5 + '\'' +
                ", mT='" + timeStamp + '\'' +
                ", mN='" + name + '\'' +
                ", mOMd5='" + originalMd5 + '\'' +
                ", mOSize=" + originalSize +
                ", mOt='" + originalTime + '\'' +
                ", mW='" + width + '\'' +
                ", mH='" + height + '\'' +
                ", mOw='" + originalWidth + '\'' +
                ", mOh='" + originalHeight + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mOUrl='" + originalUrl + '\'' +
                '}';
    }

}
