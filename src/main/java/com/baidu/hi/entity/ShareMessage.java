/*
 * Holds one share message and moves it between Java fields, a validation result code and a
 * sharemsg XML form. Callers fill it through the constructor or setters, several of which are
 * aliases writing the same field, then call validateForShare and turn any code other than 200 into
 * text with getErrorMessage. toShareXml writes a sharemsg element with title, digest, thumb,
 * content and app_info children, escaping each attribute through getValue, and parseShareMsg reads
 * that layout back, while parseArticleXml reads element text from an article document. The
 * thumbnail travels as Base64 text, so thumbBase64, not thumbData, is what the XML and
 * getThumbData use.
 */
package com.baidu.hi.entity;

import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.logic.MessageLogic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 分享消息实体类
 */
public class ShareMessage implements Serializable {

    String source; // 消息来源
    public String extraText = "";
    public int flags = 0;
    public long retryInterval = 1000;
    public String remark;
    public String extraInfo;

    public final List<String> stringList = new ArrayList<>();

    public final ArrayList<Uri> imageUris = new ArrayList<>();

    public final ArrayList<Uri> fileUris = new ArrayList<>();

    public final List<String> pathList = new ArrayList<>();
    /* 公共参数 */
    String sourceInfo; // 消息来源附加信息

    String appKey;

    String appId;
    String appName;
    String pubId;

    String appTag;

    /**
     * Holds the bare md5, or after packContentInfo the packed "md5;size;duration" form that
     * unpackContentInfo splits again.
     */
    public String contentMd5;
    public String contentTime;
    /**
     * contentSize and contentDuration are only folded into contentMd5 when both are above zero.
     */
    public int contentSize;
    public int contentDuration;

    String shareTag;

    /* 分享卡片的附加信息 */
    public String contentFileType;
    public int width;
    public int height;
    public String logFrom;
    public String appIcon;
    public String intentPackage;
    public int downloadStatus;
    public String additionalText;
    public long textDelay;
    public final List<String> photoNames = new ArrayList<>();
    public final List<String> filePaths = new ArrayList<>();
    /** 发送时附带的文字 */
    public String remoteId;
    /** 分享发起的页面 */
    public String fromPage;
    public String shareName;
    public String from;
    /** 名片id */
    public String param;
    public String platform;
    public String headKey;
    public ShareMessage() {

    }

    /**
     * Copies the arguments as given; the thumbnail bytes are also turned into Base64 here, because
     * the XML form and getThumbData read only thumbBase64.
     */
    public ShareMessage(String source, String appKey, String appTag,
                        String title, String digest, byte[] thumbData, String thumbUrl,
                        ContentType contentType, String contentUrl, byte[] contentData) {
        this.source = source;
        this.appKey = appKey;
        this.title = title;
        this.digest = digest;
        this.thumbData = thumbData;
        // Null or empty thumbData leaves thumbBase64 null, so toShareXml writes an empty data
        // attribute.
        if (thumbData != null && thumbData.length > 0) {
            thumbBase64 = Base64.encodeToString(thumbData, Base64.DEFAULT);
        }
        this.thumbUrl = thumbUrl;
        this.contentType = contentType;
        this.contentUrl = contentUrl;
        this.appTag = appTag;
        this.contentData = contentData;
    }

    /**
     * Appends size and duration to the md5, so "abc" with size 100 and duration 5 becomes
     * "abc;100;5". Calling it a second time appends the pair again, so pack once and unpack before
     * reading the md5 alone.
     */
    public void packContentInfo() {
        if (contentMd5 != null && contentMd5.trim().length() != 0 && contentSize > 0 && contentDuration > 0) {
            contentMd5 = contentMd5 + ";" + contentSize + ";" + contentDuration;
        }
    }

    /**
     * Reverses packContentInfo: "abc;100;5" restores contentMd5 "abc", contentSize 100 and
     * contentDuration 5.
     */
    public void unpackContentInfo() {
        if (contentMd5 != null && contentMd5.trim().length() != 0) {
            final String[] arr = contentMd5.split(";");
            // Any count of parts other than three leaves all three fields as they were; a part
            // that is not a number makes Integer.valueOf throw NumberFormatException.
            if (arr.length == 3) {
                contentMd5 = arr[0];
                contentSize = Integer.valueOf(arr[1]);
                contentDuration = Integer.valueOf(arr[2]);
            }
        }
    }

    /**
     * True only for the three system types: text, image and file.
     */
    public boolean isSimpleType() {

        if (ContentType.SYS_TEXT.equals(contentType) || ContentType.SYS_IMAGE.equals(contentType) || ContentType.SYS_FILE.equals(contentType)) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Returns 200 when the message can be shared, otherwise the code of the first failed check, so
     * the order of checks decides which code a message with several problems gets. getErrorMessage
     * gives the text for each code.
     */
    public int validateForShare() {
        // Anything but WEB, IMAGE and the three system types yields 410; a null contentType also
        // fails every comparison here and so returns 410 instead of throwing.
        if (contentType != ContentType.WEB && contentType != ContentType.IMAGE && contentType != ContentType.SYS_TEXT && contentType != ContentType.SYS_IMAGE && contentType != ContentType.SYS_FILE) {
            return 410;
        }

        if (contentType == ContentType.SYS_TEXT) {
            /*  系统级消息，appkey可以为空 */
            if (digest != null && MessageLogic.getInstance().isTextOverLength(HiApplication.context, digest, false, null)) {
                return 479;
            }

            if (StringUtil.isNull(digest)) {
                return 478;
            }
        } else if (contentType == ContentType.SYS_IMAGE) {
            // System images and files need at least one Uri in their list, or the result is 480.
            if (imageUris.size() == 0) {
                return 480;
            }
        } else if (contentType == ContentType.SYS_FILE) {
            if (fileUris.size() == 0) {
                return 480;
            }
        } else if (contentType == ContentType.WEB) {
            // A web share needs an app key, a title and a link URL, giving 411, 412 and 415 in
            // that order, before any length is checked.
            if (appKey == null || appKey.length() == 0) {
                return 411;
            }
            if (title == null || title.length() == 0) {
                return 412;
            }
            if (contentUrl == null || contentUrl.length() == 0) {
                return 415;
            }
            // Length limits follow: title up to 512 chars, digest up to 1024, link URL up to
            // 10240, thumb URL up to 1024 and thumb bytes up to 32768. A 600-char title with the
            // required fields present returns 416.
            if (title.length() > 512) {
                return 416;
            }
            if (digest != null && digest.length() > 1024) {
                return 417;
            }
            if (contentUrl.length() > 10240) {
                return 418;
            }
            if (thumbUrl != null && thumbUrl.length() > 1024) {
                return 419;
            }
            if (thumbData != null && thumbData.length > 32768) {
                return 420;
            }
        } else {

            // Only IMAGE reaches this branch. It needs an app key, but the title may be absent and
            // is only length-checked.
            if (appKey == null || appKey.length() == 0) {
                return 411;
            }

            if (title != null && title.length() > 512) {
                return 416;
            }

            if (digest != null && digest.length() > 1024) {
                return 417;
            }

            // Content bytes may be up to 1048576, and the content URL up to 1024 chars.
            if (contentData != null && contentData.length > 1048576) {
                return 420;
            }
            if (contentUrl != null && contentUrl.length() > 1024) {
                return 418;
            }
        }
        return 200;
    }

    /**
     * Maps a result code to fixed English text. It also covers codes validateForShare never
     * returns, such as 101 and 404, and gives "Unkown error" for any code not listed.
     */
    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 200:
                return "Success";
            case 101:
                return "Invalid tpl";
            case 402:
                return "Validation error";
            case 1005:
                return "Parameter error";
            case 404:
                return "Network error";
            case 401:
                return "Cancel share";
            case 477:
                return "Wrong action define";
            case 410:
                return "Type not supported";
            case 479:
                return "Share text over length";
            case 478:
                return "Share text is null";
            case 115:
                return "Incorrect signature";
            case 411:
                return "Api_key is null";
            case 412:
                return "Title is null";
            case 413:
                return "Desc is null";
            case 414:
                return "Thumb_data and Thumb_url is null";
            case 415:
                return "Link_url is null";
            case 416:
                return "Title over length";
            case 417:
                return "Desc over length";
            case 418:
                return "Link_url over length";
            case 419:
                return "Thumb_url over length";
            case 420:
                return "Thumb_data over length";
            case 480:
                return "Share image is null";
            default:
                return "Unkown error";
        }
    }

    /**
     * Builds a message from article XML by taking the text of any title, digest, thumb_url and
     * content_url element, at any depth. articleXml must not be null, since its bytes are read at
     * once.
     */
    public static ShareMessage parseArticleXml(String articleXml) {
        ShareMessage msg = new ShareMessage();
        // The source is fixed rather than read from the document.
        msg.source = "android";
        final XmlPullParser xpp = Xml.newPullParser();
        try {
            xpp.setInput(new ByteArrayInputStream(articleXml.getBytes()), "UTF-8");
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("title".equals(xpp.getName())) {
                            // nextText moves the parser to the element's end tag, so the next() at
                            // the end of the loop steps past it and no text is read twice.
                            msg.title = xpp.nextText();
                        }
                        if ("digest".equals(xpp.getName())) {
                            msg.digest = xpp.nextText();
                        }
                        if ("thumb_url".equals(xpp.getName())) {
                            msg.thumbUrl = xpp.nextText();
                        }
                        if ("content_url".equals(xpp.getName())) {
                            // A content_url element is what makes the result a WEB share; without
                            // one contentType stays null.
                            msg.contentType = ContentType.WEB;
                            msg.contentUrl = xpp.nextText();
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // Any parse or read error discards the partly built message and returns null.
            e.printStackTrace();
            msg = null;
        }

        return msg;
    }

    /**
     * Reads the first sharemsg element written by toShareXml back into a new message. Returns null
     * for null or empty input, on a parse error, or when no sharemsg tag is found.
     */
    public static ShareMessage parseShareMsg(final String xmlString) {
        if (xmlString == null || xmlString.length() == 0) {
            return null;
        }
        // Line breaks are turned into character references first, because an XML parser normalizes
        // a literal newline inside an attribute value to a space; written as "&#10;" it comes back
        // as a real newline, so "a\nb" keeps its break.
        final String formatedXmlString = xmlString.trim().replace("\n", "&#10;").replace("\r", "&#13;");


        ShareMessage msg = null;
        final XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new ByteArrayInputStream(formatedXmlString.getBytes()), "UTF-8");
            int eventType = parser.getEventType();
            // 结束标志
            boolean endFlag = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The message is created only at the sharemsg tag; each read attribute
                        // that is missing becomes "" before unescaping, so these fields are never
                        // null afterwards.
                        if ("sharemsg".equals(parser.getName())) {
                            msg = new ShareMessage();
                            /* 读取src属性 */
                            msg.source = parser.getAttributeValue(null, "src");
                            msg.source = StringUtil.unescapeXmlWithNewlines(msg.source == null ? "" : msg.source);

                            /* 读取srcinfo属性 */
                            msg.sourceInfo = parser.getAttributeValue(null, "srcinfo");
                            msg.sourceInfo = StringUtil.unescapeXmlWithNewlines(msg.sourceInfo == null ? "" : msg.sourceInfo);

                            /* 读取appkey属性 */
                            msg.appKey = parser.getAttributeValue(null, "appkey");
                            msg.appKey = StringUtil.unescapeXmlWithNewlines(msg.appKey == null ? "" : msg.appKey);
                        }
                        // The msg != null guard ignores child tags that appear before sharemsg
                        // opens.
                        if ("title".equals(parser.getName()) && msg != null) {
                            /* 读取title项中的c属性 */
                            msg.title = parser.getAttributeValue(null, "c");
                            msg.title = StringUtil.unescapeXmlWithNewlines(msg.title == null ? "" : msg.title);
                        }
                        if ("digest".equals(parser.getName()) && msg != null) {
                            /* 读取digest项中的c属性 */
                            msg.digest = parser.getAttributeValue(null, "c");
                            msg.digest = StringUtil.unescapeXmlWithNewlines(msg.digest == null ? "" : msg.digest);
                        }
                        if ("thumb".equals(parser.getName()) && msg != null) {
                            /* 读取url和data属性 */
                            msg.thumbUrl = parser.getAttributeValue(null, "url");
                            msg.thumbUrl = StringUtil.unescapeXmlWithNewlines(msg.thumbUrl == null ? "" : msg.thumbUrl);
                            msg.thumbBase64 = parser.getAttributeValue(null, "data");
                            msg.thumbBase64 = StringUtil.unescapeXmlWithNewlines(msg.thumbBase64 == null ? "" : msg.thumbBase64);
                        }
                        if ("content".equals(parser.getName()) && msg != null) {
                            /* 读取ctype、url、md5、t和pubid属性 */
                            msg.contentType = ContentType.valueFromString(parser.getAttributeValue(null, "ctype"));
                            msg.contentUrl = parser.getAttributeValue(null, "url");
                            // A missing attribute and the literal text "null" both become "", for
                            // the url, md5, t and pubid attributes alike.
                            msg.contentUrl = StringUtil.unescapeXmlWithNewlines(
                                                     (msg.contentUrl == null || msg.contentUrl.equals("null")) ? "" : msg.contentUrl);
                            msg.contentMd5 = parser.getAttributeValue(null, "md5");
                            msg.contentMd5 = StringUtil.unescapeXmlWithNewlines(
                                                     (msg.contentMd5 == null || msg.contentMd5.equals("null")) ? "" : msg.contentMd5);
                            msg.contentTime = parser.getAttributeValue(null, "t");
                            msg.contentTime = StringUtil.unescapeXmlWithNewlines(
                                                     (msg.contentTime == null || msg.contentTime.equals("null")) ? "" : msg.contentTime);
                            msg.pubId = parser.getAttributeValue(null, "pubid");
                            msg.pubId = StringUtil.unescapeXmlWithNewlines(
                                                     (msg.pubId == null || msg.pubId.equals("null")) ? "" : msg.pubId);
                        }
                        if ("app_info".equals(parser.getName()) && msg != null) {
                            /* 读取app_id和app_name属性 */
                            msg.appId = parser.getAttributeValue(null, "app_id");
                            msg.appName = parser.getAttributeValue(null, "app_name");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The closing sharemsg tag ends the read, so anything after it in the
                        // string is ignored.
                        if ("sharemsg".equals(parser.getName())) {
                            endFlag = true;
                        }
                        break;
                    default:
                        break;
                }
                if (endFlag) {
                    break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            msg = null;
        }

        return msg;
    }

    /**
     * 生成分享消息的 XML 字符串
     */
    public String toShareXml() {
        // Writes the attributes in a fixed order that parseShareMsg reads back by name. thumbData
        // itself is not written; only its Base64 text is.
        final StringBuilder sb = new StringBuilder();
        sb.append("<sharemsg");
        sb.append(" src=\"").append(getValue(source)).append("\"");
        sb.append(" srcinfo=\"").append(getValue(sourceInfo)).append("\"");
        sb.append(" appkey=\"").append(getValue(appKey)).append("\"");
        sb.append(" >");

        sb.append("<title").append(" c=\"").append(getValue(title)).append("\"").append(" /");
        sb.append(">");

        sb.append("<digest").append(" c=\"").append(getValue(digest)).append("\"").append(" /");
        sb.append(">");

        sb.append("<thumb").append(" data=\"").append(getValue(thumbBase64)).append("\"");
        sb.append(" url=\"").append(getValue(thumbUrl)).append("\"").append(" /");

        sb.append(">");

        // contentType must be set before this call, since getStringValue is called on it directly
        // and a null throws NullPointerException.
        sb.append("<content").append(" ctype=\"").append(getValue(contentType.getStringValue())).append("\"");
        sb.append(" md5=\"").append(getValue(contentMd5)).append("\"");
        sb.append(" t=\"").append(getValue(contentTime)).append("\"");
        sb.append(" url=\"").append(getValue(contentUrl)).append("\"");
        sb.append(" pubid=\"").append(getValue(pubId)).append("\"");
        sb.append(" /").append(">");

        sb.append("<app_info").append(" app_id=\"").append(getValue(appId)).append("\"");
        sb.append(" app_name=\"").append(getValue(appName)).append("\"");
        sb.append(" /");
        sb.append(">");

        sb.append("</sharemsg>");
        return sb.toString();
    }

    /**
     * Turns null or empty into "", so every attribute is written even when unset; other values are
     * escaped for use inside a double-quoted attribute.
     */
    String getValue(String attrValue) {
        if (attrValue == null || attrValue.length() == 0) {
            attrValue = "";
        } else {
            try {
                // If escaping throws, the error is printed and the raw value is written unchanged.
                attrValue = StringUtil.escapeXmlBasic(attrValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return attrValue;
    }

    /**
     * Prefixes a string resource to the title for web links and to the digest for public cards;
     * images get a fixed resource string, and every other type gets "".
     */
    public String getDisplayText() {
        if (contentType == ContentType.WEB) {
            return HiApplication.context.getResources().getString(R.string.link_display) + title;
        } else if (contentType == ContentType.VCARDPUBLIC) {
            return HiApplication.context.getResources().getString(R.string.share_display) + digest;
        } else if (contentType == ContentType.IMAGE) {
            return HiApplication.context.getResources()
                   .getString(R.string.share_image_display);
        } else {
            return "";
        }
    }

    /**
     * Decodes thumbBase64 rather than returning the thumbData field, so it also works for messages
     * built by parseShareMsg; an empty value gives null.
     */
    public byte[] getThumbData() {
        if (thumbBase64 == null || thumbBase64.length() == 0) {
            return null;
        } else {
            return Base64.decode(thumbBase64, Base64.DEFAULT);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getShareTag() {
        return shareTag;
    }

    public void setShareTag(String shareTag) {
        this.shareTag = shareTag;
    }

    public String getPubId() {
        return pubId;
    }

    /**
     * Returns -1 when pubId is empty or not a number, so "123" gives 123 and "abc" gives -1.
     */
    public long getPubIdAsLong() {
        long id = -1;
        if (pubId != null && pubId.length() != 0) {
            try {
                id = Long.parseLong(pubId);
            } catch (Exception e) {
            }
        }
        return id;
    }

    public void setPubId(String pubId) {
        this.pubId = pubId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 摘要
     */
    public String digest;
    /**
     * 缩略图thumbData
     */
    byte[] thumbData;

    /**
     * 缩略图thumbBase64
     */
    String thumbBase64;

    /**
     * 缩略图thumbUrl
     */
    public String thumbUrl;

    /**
     * A null type makes validateForShare return 410 and toShareXml throw.
     */
    ContentType contentType; // 分享内容类型

    /**
     * 分享内容。
     */
    public String contentUrl;

    /**
     * 分享内容的二进制数据
     */
    public byte[] contentData;

    public String title;

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getThumbBase64() {
        return thumbBase64;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getAppTag() {
        return appTag;
    }

    public String getContentMd5() {
        return contentMd5;
    }

    public void setContentMd5(String contentMd5) {
        this.contentMd5 = contentMd5;
    }

    public String getContentTime() {
        return contentTime;
    }

    public void setContentTime(String contentTime) {
        this.contentTime = contentTime;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Same value as getContentType.
     */
    public ContentType getShareContentType() {
        return contentType;
    }

    /**
     * getSubTitle and getSummary both return the digest.
     */
    public String getSubTitle() {
        return digest;
    }

    public String getSummary() {
        return digest;
    }

    /**
     * setSummary, setDescription and setContent all write the digest, so whichever runs last wins.
     */
    public void setSummary(String summary) {
        this.digest = summary;
    }

    public void setDescription(String description) {
        this.digest = description;
    }

    public void setContent(String content) {
        this.digest = content;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setHeadKey(String headKey) {
        this.headKey = headKey;
    }

    /**
     * Writes thumbUrl, the same field setThumbUrl sets.
     */
    public void setHeadUrl(String headUrl) {
        this.thumbUrl = headUrl;
    }

    /**
     * setImageUrl, setLink and setLinkUrl all write contentUrl, so whichever runs last wins.
     */
    public void setImageUrl(String imageUrl) {
        this.contentUrl = imageUrl;
    }

    public void setLink(String link) {
        this.contentUrl = link;
    }

    public void setLinkUrl(String linkUrl) {
        this.contentUrl = linkUrl;
    }

    /**
     * Writes pubId, the same field setPubId sets.
     */
    public void setPublicAccountId(String publicAccountId) {
        this.pubId = publicAccountId;
    }

    /**
     * The app key as a number, 0 when it is not one.
     */
    public long getAppKeyAsLong() {
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42.
            return appKey == null ? 0L : Long.parseLong(appKey.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
