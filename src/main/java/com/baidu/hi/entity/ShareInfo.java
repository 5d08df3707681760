/*
 * Reads and writes share messages in two small XML formats. The first is a shareinfo document
 * whose child tags title, digest, thumb, content and app_info carry the fields. The second is a
 * namecard document with title, digest, head and img tags, which parseShareInfo also accepts.
 * parseShareInfo and parseNameCard walk the XML with an Android pull parser, copy attributes into
 * the inherited fields of a fresh object, and return null when parsing throws. toShareXml and
 * toNameCardXml build the matching strings by concatenation. The remaining methods answer
 * questions from that state: whether the content type is a contact card, what text to show, and
 * the public id, which is kept in param.
 */
package com.baidu.hi.entity;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Adds XML parsing and serialising to ShareMessage. Every field touched here is inherited, and
 * param holds the namecard id, the content param and the public id alike.
 */
public class ShareInfo extends ShareMessage implements Serializable {


    /**
     * Leaves every inherited field at its default. The parsers start from this and set only the
     * attributes they find.
     */
    public ShareInfo() {

    }

    public ShareInfo(String digest, String title, String thumbData, String thumbUrl,
                     String src, byte[] thumbDataByte, String appKey, ContentType contentType,
                     String contentUrl, byte[] contentData) {
        // the arguments go on in the order they come (callers pass ShareMessage's order)
        super(digest, title, thumbData, thumbUrl, src, thumbDataByte, appKey, contentType, contentUrl, contentData);
    }

    /**
     * Returns null for a null or empty string, or when any exception is thrown mid-parse.
     * Otherwise it returns the object even if no shareinfo end tag was seen, holding whatever tags
     * were read before END_DOCUMENT. Fields are assigned in document order, so a tag seen later
     * overwrites values set by an earlier one.
     */
    public static ShareInfo parseShareInfo(String xmlInfo) {
        ShareInfo shareInfo = null;
        if (!TextUtils.isEmpty(xmlInfo)) {
            shareInfo = new ShareInfo();
            XmlPullParser xmlpull = Xml.newPullParser();
            ByteArrayInputStream stream = new ByteArrayInputStream(xmlInfo.getBytes());

            int eventType;
            try {
                xmlpull.setInput(stream, "UTF-8");
                eventType = xmlpull.getEventType();

                boolean complete = false;
                // The loop ends either at END_DOCUMENT or once the shareinfo end tag sets
                // complete, so tags after that close are never read.
                while (eventType != XmlPullParser.END_DOCUMENT && !complete) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // The card type comes from the lowercase cardtype attribute, and only
                            // when that is blank from cardType. Attribute names are
                            // case-sensitive, so both spellings are checked. If neither is
                            // present, contentType keeps its earlier value.
                            if ("namecard".equals(xmlpull.getName())) {
                                String cardType = xmlpull.getAttributeValue(null, "cardtype");
                                if (StringUtil.isNotBlank(cardType)) {
                                    shareInfo.contentType = ContentType.valueFromXml(xmlpull.getAttributeValue(null, "cardtype"));
                                } else {
                                    String cardTypeCopy = xmlpull.getAttributeValue(null, "cardType");
                                    if (StringUtil.isNotBlank(cardTypeCopy)) {
                                        shareInfo.contentType = ContentType.valueFromXml(xmlpull.getAttributeValue(null, "cardType"));
                                    }
                                }
                                // id becomes param after unescaping, with a missing attribute
                                // stored as an empty string rather than null. A later content
                                // tag's param attribute replaces it.
                                shareInfo.param = xmlpull.getAttributeValue(null, "id");
                                shareInfo.param = StringUtil.unescapeXmlWithNewlines(shareInfo.param == null ? "" : shareInfo.param);
                            }
                            // head fills the thumbnail from url and thumbdata; a thumb tag later
                            // in the stream overwrites both.
                            if ("head".equals(xmlpull.getName())) {
                                shareInfo.contentMd5 = xmlpull.getAttributeValue(null, "md5");
                                shareInfo.contentMd5 = StringUtil.unescapeXmlWithNewlines(shareInfo.contentMd5 == null ? "" : shareInfo.contentMd5);

                                // unpackContentInfo runs once contentMd5 holds the new value and
                                // before contentFileType and the thumbnail fields are replaced, so
                                // moving the call changes the state it sees.
                                shareInfo.unpackContentInfo();
                                shareInfo.contentFileType = xmlpull.getAttributeValue(null, "t");
                                shareInfo.contentFileType = StringUtil.unescapeXmlWithNewlines(shareInfo.contentFileType == null ? "" : shareInfo.contentFileType);
                                shareInfo.thumbUrl = xmlpull.getAttributeValue(null, "url");
                                shareInfo.thumbUrl = StringUtil.unescapeXmlWithNewlines(shareInfo.thumbUrl == null ? "" : shareInfo.thumbUrl);
                                shareInfo.thumbBase64 = xmlpull.getAttributeValue(null, "thumbdata");
                                shareInfo.thumbBase64 = StringUtil.unescapeXmlWithNewlines(shareInfo.thumbBase64 == null ? "" : shareInfo.thumbBase64);
                            }
                            if ("shareinfo".equals(xmlpull.getName())) {
                                shareInfo.source = xmlpull.getAttributeValue(null, "src");
                                shareInfo.source = StringUtil.unescapeXmlWithNewlines(shareInfo.source == null ? "" : shareInfo.source);
                                shareInfo.sourceInfo = xmlpull.getAttributeValue(null, "srcinfo");
                                shareInfo.sourceInfo = StringUtil.unescapeXmlWithNewlines(shareInfo.sourceInfo == null ? "" : shareInfo.sourceInfo);
                                shareInfo.appKey = xmlpull.getAttributeValue(null, "appkey");
                                shareInfo.appKey = StringUtil.unescapeXmlWithNewlines(shareInfo.appKey == null ? "" : shareInfo.appKey);
                            }
                            // title and digest both keep their text in the attribute c, not in
                            // element text.
                            if ("title".equals(xmlpull.getName())) {
                                shareInfo.title = xmlpull.getAttributeValue(null, "c");
                                shareInfo.title = StringUtil.unescapeXmlWithNewlines(shareInfo.title == null ? "" : shareInfo.title);
                            }
                            if ("digest".equals(xmlpull.getName())) {
                                shareInfo.digest = xmlpull.getAttributeValue(null, "c");
                                shareInfo.digest = StringUtil.unescapeXmlWithNewlines(shareInfo.digest == null ? "" : shareInfo.digest);
                            }
                            // thumb names the base64 image attribute data, where head uses
                            // thumbdata.
                            if ("thumb".equals(xmlpull.getName())) {
                                shareInfo.thumbUrl = xmlpull.getAttributeValue(null, "url");
                                shareInfo.thumbUrl = StringUtil.unescapeXmlWithNewlines(shareInfo.thumbUrl == null ? "" : shareInfo.thumbUrl);
                                shareInfo.thumbBase64 = xmlpull.getAttributeValue(null, "data");
                                shareInfo.thumbBase64 = StringUtil.unescapeXmlWithNewlines(shareInfo.thumbBase64 == null ? "" : shareInfo.thumbBase64);
                            }
                            // ctype is decoded with valueFromString, not the valueFromXml used for
                            // card types, and it overwrites any contentType set by an earlier
                            // namecard tag. Inside content, a missing attribute and the literal
                            // text "null" both become an empty string; for example, url="null"
                            // gives a contentUrl of "".
                            if ("content".equals(xmlpull.getName())) {
                                shareInfo.contentType = ContentType.valueFromString(xmlpull.getAttributeValue(null, "ctype"));
                                shareInfo.contentUrl = xmlpull.getAttributeValue(null, "url");
                                shareInfo.contentUrl = StringUtil
                                        .unescapeXmlWithNewlines((shareInfo.contentUrl == null || shareInfo.contentUrl.equals("null"))
                                                ? "" : shareInfo.contentUrl);
                                shareInfo.contentMd5 = xmlpull.getAttributeValue(null, "md5");
                                shareInfo.contentMd5 = StringUtil
                                        .unescapeXmlWithNewlines((shareInfo.contentMd5 == null || shareInfo.contentMd5.equals("null"))
                                                ? "" : shareInfo.contentMd5);
                                shareInfo.unpackContentInfo();
                                shareInfo.contentFileType = xmlpull.getAttributeValue(null, "t");
                                shareInfo.contentFileType = StringUtil
                                        .unescapeXmlWithNewlines((shareInfo.contentFileType == null || shareInfo.contentFileType.equals("null"))
                                                ? "" : shareInfo.contentFileType);
                                // pubid goes to the pubId field, which getPubId does not read;
                                // that getter returns param.
                                shareInfo.pubId = xmlpull.getAttributeValue(null, "pubid");
                                shareInfo.pubId = StringUtil
                                        .unescapeXmlWithNewlines((shareInfo.pubId == null || shareInfo.pubId.equals("null"))
                                                ? "" : shareInfo.pubId);
                                shareInfo.param = xmlpull.getAttributeValue(null, "param");
                                shareInfo.param = StringUtil
                                        .unescapeXmlWithNewlines((shareInfo.param == null || shareInfo.param.equals("null"))
                                                ? "" : shareInfo.param);
                            }
                            // app_id and app_name are stored as read, without unescaping or null
                            // replacement, so either can stay null.
                            if ("app_info".equals(xmlpull.getName())) {
                                shareInfo.appId = xmlpull.getAttributeValue(null, "app_id");
                                shareInfo.appName = xmlpull.getAttributeValue(null, "app_name");
                            }
                            // Integer.parseInt throws on a missing or non-numeric w or h, for
                            // example w="auto". The generic catch below then turns the whole parse
                            // into null and discards the fields already read.
                            if ("img".equals(xmlpull.getName())) {
                                shareInfo.width = Integer.parseInt(xmlpull.getAttributeValue(null, "w"));
                                shareInfo.height = Integer.parseInt(xmlpull.getAttributeValue(null, "h"));
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Only the shareinfo end tag stops parsing; closing tags of children
                            // such as content fall through.
                            if ("shareinfo".equals(xmlpull.getName())) {
                                complete = true;
                            }
                            break;
                        default:
                            break;

                    }
                    // stop at the closing tag without reading further
                    if (!complete) {
                        eventType = xmlpull.next();
                    }
                }
            } catch (XmlPullParserException e) {
                LogUtil.i("VCardShare", "getInstanceFromXmlNew::名片协议xml解析失败 XmlPullParserException", e);
                return null;
            } catch (IOException e1) {
                LogUtil.i("VCardShare", "getInstanceFromXmlNew::名片协议xml解析失败 IOException", e1);
                return null;
            } catch (Exception e2) {
                LogUtil.i("VCardShare", "getInstanceFromXmlNew::名片协议xml解析失败 Exception", e2);
                return null;
            }

        }
        // Reached after a normal loop exit, or directly with null when the input was null or
        // empty.
        return shareInfo;
    }

    /**
     * Follows the same walk as parseShareInfo, but reads only namecard, title, digest, head and
     * img, and stops at the namecard end tag. It has no empty-input guard. A null string fails
     * inside the try at getBytes with a NullPointerException and returns null, while an empty
     * string is handed to the parser.
     */
    public static ShareInfo parseNameCard(String namecardxmlInfo) {
        ShareInfo shareInfo = new ShareInfo();
        XmlPullParser xmlpull = Xml.newPullParser();

        int eventType;
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(namecardxmlInfo.getBytes());
            xmlpull.setInput(stream, "UTF-8");
            eventType = xmlpull.getEventType();

            boolean complete = false;
            while (eventType != XmlPullParser.END_DOCUMENT && !complete) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("namecard".equals(xmlpull.getName())) {
                            String cardType = xmlpull.getAttributeValue(null, "cardtype");
                            if (StringUtil.isNotBlank(cardType)) {
                                shareInfo.contentType = ContentType.valueFromXml(xmlpull.getAttributeValue(null, "cardtype"));
                            } else {
                                String cardTypeCopy = xmlpull.getAttributeValue(null, "cardType");
                                if (StringUtil.isNotBlank(cardTypeCopy)) {
                                    shareInfo.contentType = ContentType.valueFromXml(xmlpull.getAttributeValue(null, "cardType"));
                                }
                            }
                            shareInfo.param = xmlpull.getAttributeValue(null, "id");
                            shareInfo.param = StringUtil.unescapeXmlWithNewlines(shareInfo.param == null ? "" : shareInfo.param);
                        }
                        if ("title".equals(xmlpull.getName())) {
                            shareInfo.title = xmlpull.getAttributeValue(null, "c");
                            shareInfo.title = StringUtil.unescapeXmlWithNewlines(shareInfo.title == null ? "" : shareInfo.title);
                        }
                        if ("digest".equals(xmlpull.getName())) {
                            shareInfo.digest = xmlpull.getAttributeValue(null, "c");
                            shareInfo.digest = StringUtil.unescapeXmlWithNewlines(shareInfo.digest == null ? "" : shareInfo.digest);
                        }
                        if ("head".equals(xmlpull.getName())) {
                            shareInfo.contentMd5 = xmlpull.getAttributeValue(null, "md5");
                            shareInfo.contentMd5 = StringUtil.unescapeXmlWithNewlines(shareInfo.contentMd5 == null ? "" : shareInfo.contentMd5);

                            shareInfo.unpackContentInfo();
                            shareInfo.contentFileType = xmlpull.getAttributeValue(null, "t");
                            shareInfo.contentFileType = StringUtil.unescapeXmlWithNewlines(shareInfo.contentFileType == null ? "" : shareInfo.contentFileType);
                            shareInfo.thumbUrl = xmlpull.getAttributeValue(null, "url");
                            shareInfo.thumbUrl = StringUtil.unescapeXmlWithNewlines(shareInfo.thumbUrl == null ? "" : shareInfo.thumbUrl);
                            shareInfo.thumbBase64 = xmlpull.getAttributeValue(null, "thumbdata");
                            shareInfo.thumbBase64 = StringUtil.unescapeXmlWithNewlines(shareInfo.thumbBase64 == null ? "" : shareInfo.thumbBase64);
                        }

                        // As in parseShareInfo, a missing or non-numeric size makes the method
                        // return null.
                        if ("img".equals(xmlpull.getName())) {
                            shareInfo.width = Integer.parseInt(xmlpull.getAttributeValue(null, "w"));
                            shareInfo.height = Integer.parseInt(xmlpull.getAttributeValue(null, "h"));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Ending here means anything after the namecard close is ignored, even if
                        // the stream continues.
                        if ("namecard".equals(xmlpull.getName())) {
                            complete = true;
                        }
                        break;
                    default:
                        break;

                }
                // stop at the closing tag without reading further
                if (!complete) {
                    eventType = xmlpull.next();
                }
            }
        } catch (XmlPullParserException e) {
            LogUtil.i("VCardShare", "getInstanceFromXmlNew::名片协议xml解析失败 XmlPullParserException", e);
            return null;
        } catch (IOException e1) {
            LogUtil.i("VCardShare", "getInstanceFromXmlNew::名片协议xml解析失败 IOException", e1);
            return null;
        } catch (Exception e2) {
            LogUtil.i("VCardShare", "getInstanceFromXmlNew::名片协议xml解析失败 Exception", e2);
            return null;
        }
        return shareInfo;
    }

    /**
     * Writes the tags parseShareInfo reads, in the order shareinfo, title, digest, thumb, content,
     * app_info. pubid and the img size are not written, so those parsed fields do not survive a
     * round trip. contentType must be non-null because getStringValue is called on it directly;
     * every other value passes through getValue first.
     */
    @Override
    public String toShareXml() {

        return "<shareinfo src=\"" + getValue(source) + "\" srcinfo=\"" + getValue(sourceInfo) + "\" appkey=\""
                + getValue(appKey) + "\" ><title c=\"" + getValue(title) + "\" /><digest c=\"" + getValue(digest)
                + "\" /><thumb data=\"" + getValue(thumbBase64) + "\" url=\"" + getValue(thumbUrl) + "\" /><content ctype=\""
                + getValue(contentType.getStringValue()) + "\" md5=\"" + getValue(contentMd5) + "\" t=\"" + getValue(contentFileType)
                + "\" url=\"" + getValue(contentUrl) + "\" param=\"" + getValue(param) + "\" /><app_info app_id=\"" +
                getValue(appId) + "\" app_name=\"" + getValue(appName) + "\" /></shareinfo>";
    }

    /**
     * Produces the namecard layout that parseNameCard reads back. The id attribute comes from
     * param, and the head tag carries contentMd5, contentFileType, thumbUrl and thumbBase64. The
     * card type is written with ContentType.valyeToXml, while both parsers read it back with
     * valueFromXml.
     */
    public String toNameCardXml() {

        return "<namecard cardtype=\"" + ContentType.valyeToXml(contentType) + "\" id=\"" + getValue(param) + "\" ><title c=\""
                + getValue(title) + "\" /><digest c=\"" + getValue(digest)
                + "\" /><head md5=\"" + getValue(contentMd5) + "\" t=\"" + getValue(contentFileType)
                + "\" url=\"" + getValue(thumbUrl) + "\" thumbdata=\"" + getValue(thumbBase64) + "\" /></namecard>";
    }

    /**
     * True for the three VCARD types, PHONE_CONTACT and NAMECARDERROR; a null contentType gives
     * false.
     */
    public boolean isContactCard() {
        return contentType == ContentType.VCARDFRIEND
                || contentType == ContentType.VCARDGROUP
                || contentType == ContentType.VCARDPUBLIC
                || contentType == ContentType.NAMECARDERROR
                || contentType == ContentType.PHONE_CONTACT;
    }

    /**
     * Narrower than isContactCard: NAMECARDERROR is left out and param must be non-empty. So a
     * VCARDFRIEND card with a null or "" id gives false.
     */
    public boolean isSavedContact() {
        return (contentType == ContentType.VCARDFRIEND
                || contentType == ContentType.VCARDGROUP
                || contentType == ContentType.VCARDPUBLIC
                || contentType == ContentType.PHONE_CONTACT)
                && !TextUtils.isEmpty(param);
    }

    /**
     * For the four contact types the result is the share_display string followed by title, and
     * string concatenation appends a null title as the text "null". IMAGE gives
     * share_image_display alone. Every other type, including a null contentType, gives an empty
     * string. HiApplication.context must be set, since its resources are read directly.
     */
    @Override
    public String getDisplayText() {
        return (contentType == ContentType.VCARDPUBLIC || contentType == ContentType.VCARDFRIEND
                || contentType == ContentType.VCARDGROUP || contentType == ContentType.PHONE_CONTACT)
                ? HiApplication.context.getResources().getString(R.string.share_display) + title
                : (contentType == ContentType.IMAGE ? HiApplication.context.getResources().getString(R.string.share_image_display)
                : "");
    }

    @Override
    public String getPubId() {
        return param;
    }

    /**
     * Returns -1 for a null, empty, non-numeric or out-of-range param. For example, "12345" gives
     * 12345, but "12a" or a 20-digit string gives -1. A param of "-1" cannot be told apart from
     * these failures.
     */
    @Override
    public long getPubIdAsLong() {
        if (param == null || param.length() == 0) {
            return -1;
        }
        try {
            return Long.parseLong(param);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Writes param, so the id also appears as the namecard id and the content param in the
     * generated XML.
     */
    @Override
    public void setPubId(String id) {
        param = id;
    }

    /**
     * Prints both byte arrays in full through Arrays.toString, which renders a null array as
     * "null". thumbBase64 appears under the label thumbData, and the thumbData array under
     * thumbDataByte.
     */
    @Override
    public String toString() {
        return "ShareInfo [param=" + param + ", logFrom=" + logFrom + ", src=" + source + ", srcInfo=" +
                sourceInfo + ", appKey=" + appKey + ", appName=" + appName + ", appIcon=" + appIcon + ", title="
                + title + ", digest=" + digest + ", thumbData=" + thumbBase64 + ", thumbDataByte=" +
                Arrays.toString(thumbData) + ", thumbUrl=" + thumbUrl + ", contentType=" + contentType +
                ", contentUrl=" + contentUrl + ", contentMd5=" + contentMd5 + ", contentFileType=" + contentFileType +
                ", intentPackage=" + intentPackage + ", pubid=" + pubId + ", contentData=" + Arrays.toString(contentData)
                + ", downloadStatus=" + downloadStatus + ", additionalText=" + additionalText + ", textDelay=" + textDelay +
                ", photoNames=" + photoNames + ", imageUris=" + imageUris + ", fileUris=" + fileUris + ", filePaths="
                + filePaths + "]";
    }


    /**
     * The same parsing as parseShareInfo.
     */
    public static ShareInfo parse(String xmlInfo) {
        return parseShareInfo(xmlInfo);
    }
}
