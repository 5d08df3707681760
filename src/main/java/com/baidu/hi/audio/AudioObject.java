/*
 * Models a voice message and converts it to and from XML attributes. toXml and toXmlTag write a
 * voice tag when type is exactly amr and an hdvoice tag otherwise; toXmlTag leaves out n, isread
 * and localPath. For hdvoice, getModeAttrs adds mode and escaped text when mode is positive and
 * may rewrite both fields while doing so, so serializing can change the object. fromXml trims the
 * string and hands a pull parser to parseXml, which builds a new object from the attributes of the
 * voice or hdvoice tag.
 */
package com.baidu.hi.audio;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 音频对象
 */
public class AudioObject {
    /**
     * Written as the n attribute, and only by toXml.
     */
    public String name = "";

    /**
     * Written by toXml only, never by toXmlTag.
     */
    public String localPath = "";

    /**
     * Stored in upper case by parseXml, using Locale.US.
     */
    public String md5 = "";

    public long fileSize = 0;

    /**
     * Compared case-sensitively with amr to choose between the voice and hdvoice tags.
     */
    public String type = "unkown";

    /**
     * Written and read as the d attribute; parseXml leaves it unchanged when d is missing or
     * empty.
     */
    public long d = 0;

    /**
     * Above zero, hdvoice output carries mode and c; hasText needs exactly 1, and getModeAttrs
     * turns it into 2 when text is empty.
     */
    public int mode;

    public long timestamp;

    /**
     * Written as fid in both tag forms, so an unset object sends fid='0'.
     */
    public long fid = 0;

    public int progress;

    /**
     * Picks the forwarded label in getLabel and adds type='1' to hdvoice output; parseXml sets it
     * when the type attribute is numeric.
     */
    public boolean forward = false;

    /**
     * toXml writes it as isread 1 or 0, and parseXml reads back only 1 as true.
     */
    public boolean isRead = false;

    public String text = "";

    /**
     * Of the shown methods, only toString reads it.
     */
    public int width = 0;

    /**
     * 获取语音对应的标签
     */
    public String getLabel() {
        // Looks the string up on every call rather than caching it.
        String label;
        if (forward) {
            label =
                    HiApplication.context
                            .getResources()
                            .getString(R.string.forward_audio_label);
        } else {
            label = HiApplication.context.getResources().getString(
                    R.string.audio_label);
        }
        return label;
    }


    /**
     * 获取xml消息格式tag
     */
    public String toXmlTag() {
        String xml;

        // Only the exact value amr gives the voice tag; AMR, empty or any other type gives hdvoice
        // with mode attributes.
        if ("amr".equals(type)) {
            xml = "<voice ";
            xml += " t='" + type + "'";
            xml += " md5='" + md5 + "'";
            xml += " fid='" + fid + "'";
            xml += " d='" + d + "'";
            xml += " l='" + fileSize + "'";
            xml += " />";
        } else {
            xml = "<hdvoice ";
            xml += " t='" + type + "'";
            xml += " md5='" + md5 + "'";
            xml += " fid='" + fid + "'";
            xml += " d='" + d + "'";
            xml += " l='" + fileSize + "'";
            // getModeAttrs ends its own output with a space, so type='1' and /> stay separated:
            // with mode 0 and forward set, the tail is l='12' type='1' />.
            xml += " ";
            xml += getModeAttrs();
            if (forward) {
                xml += "type='1'" + " ";
            }
            xml += "/>";
        }

        return xml;
    }

    /**
     * 转换为xml
     */
    public String toXml() {
        String xml;

        // Same branching as toXmlTag, with n, isread and localPath added to both tags.
        if ("amr".equals(type)) {
            xml = "<voice ";
            xml += "n='" + name + "'";
            xml += " isread='" + (isRead ? 1 : 0) + "'";
            xml += " t='" + type + "'";
            xml += " md5='" + md5 + "'";
            xml += " fid='" + fid + "'";
            xml += " d='" + d + "'";
            xml += " localPath='" + localPath + "'";
            xml += " l='" + fileSize + "'";
            xml += " />";
        } else {
            xml = "<hdvoice ";
            xml += "n='" + name + "'";
            xml += " isread='" + (isRead ? 1 : 0) + "'";
            xml += " t='" + type + "'";
            xml += " md5='" + md5 + "'";
            xml += " fid='" + fid + "'";
            xml += " d='" + d + "'";
            xml += " localPath='" + localPath + "'";
            xml += " l='" + fileSize + "'";
            xml += " ";
            xml += getModeAttrs();
            if (forward) {
                xml += "type='1'" + " ";
            }
            xml += "/>";
        }

        return xml;
    }

    /**
     * Example: mode 1 with empty text rewrites mode to 2 and returns mode='2' c='' followed by a
     * space; mode 0 returns an empty string and leaves the fields alone. The rewrite stays on the
     * object, so hasText is false after serialization.
     */
    private String getModeAttrs() {
        String modeAttr = "";
        if (mode > 0) {
            if (TextUtils.isEmpty(text)) {
                mode = 2;
                // Replaces a null text with the empty string before it is escaped into c.
                text = "";
            }
            modeAttr += "mode='" + mode + "'";
            modeAttr += " c='" + StringUtil.escapeXmlWithNewlines(text) + "'";
            modeAttr += " ";
        }
        return modeAttr;
    }

    /**
     * True only for mode 1 with non-empty text; parseXml uses it to mark such voices as read.
     */
    public boolean hasText() {
        return mode == 1
                && !TextUtils.isEmpty(text);
    }

    /**
     * 从xml串解析{@link AudioObject}对象
     *
     * @return 解析失败，则返回null
     */
    @Nullable
    public static AudioObject fromXml(String xml) {
        AudioObject audioObject = null;

        // Null or empty input returns null here, before any parser is made.
        if (xml == null || xml.length() == 0) {
            return null;
        }
        XmlPullParser parser = Xml.newPullParser();
        StringReader input = new StringReader(xml.trim());
        try {
            parser.setInput(input);
            audioObject = parseXml(parser);
        } catch (XmlPullParserException e) {
            // Only errors from setInput reach this catch; parseXml handles its own and returns
            // null itself.
            LogUtil.e("AudioObject", "GetInstanceFromXml error", e);
        } finally {
            // Closes the reader whether parsing succeeded or threw.
            IoUtils.closeQuietly(input);
        }
        return audioObject;
    }

    /**
     * 解析音频内容
     *
     * @return 解析失败，则返回null
     */
    @Nullable
    public static AudioObject parseXml(XmlPullParser parser) {
        // Reads from the current event to END_DOCUMENT, and every voice or hdvoice start tag
        // overwrites the fields, so the last one wins. With no such tag, a default object is
        // returned, not null. Parser and IO errors, and a missing or non-numeric fid, return
        // null.
        AudioObject voice = new AudioObject();
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String strCurXmlTag = null;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        strCurXmlTag = parser.getName();
                        if ("voice".equals(strCurXmlTag)
                                || "hdvoice".equals(strCurXmlTag)) {
                            // name and localPath are copied as-is (md5 in upper case), so a missing attribute
                            // leaves them null.
                            voice.name = parser.getAttributeValue(null, "n");
                            voice.type = parser.getAttributeValue(null, "t");
                            if (voice.type == null) {
                                voice.type = "";
                            }
                            // A missing t becomes empty and dots are removed, so t='.amr' becomes
                            // amr and later gets the voice tag on output.
                            voice.type = voice.type.replace(".", "");
                            voice.md5 = parser.getAttributeValue(null, "md5");
                            // One case for the md5: downloads are stored and uploads kept under
                            // the upper-case name, so a voice given in lower case is found too.
                            if (voice.md5 != null) {
                                voice.md5 = voice.md5.toUpperCase(Locale.US);
                            }
                            voice.fid = Long.parseLong(parser.getAttributeValue(
                                    null, "fid"));
                            // d, l, mode, c and type are applied only when present, so with
                            // several voice tags a later tag without them keeps the earlier tag's
                            // values, unlike n, t, md5, fid and localPath.
                            String duration = parser.getAttributeValue(null, "d");
                            if (duration != null && duration.length() > 0) {
                                voice.d = Long.parseLong(duration);
                            }
                            String length = parser.getAttributeValue(null, "l");
                            if (length != null && length.length() > 0) {
                                voice.fileSize = Long.parseLong(length);
                            }
                            voice.localPath = parser.getAttributeValue(null, "localPath");
                            String isRead = parser.getAttributeValue(null, "isread");
                            if (isRead == null) {
                                voice.isRead = true;
                            } else {
                                // Any value other than 1, such as 0 or 2, means unread; a
                                // non-numeric value fails the whole parse.
                                voice.isRead = Integer.parseInt(isRead) == 1;
                            }
                            String modeXml = parser.getAttributeValue(null, "mode");
                            if (!TextUtils.isEmpty(modeXml)) {
                                voice.mode = Integer.parseInt(modeXml);
                            }
                            String text = parser.getAttributeValue(null, "c");
                            if (text != null) {
                                voice.text = text;
                            }
                            String type = parser.getAttributeValue(null, "type");
                            // A missing or non-numeric type leaves forward as it was, false on a
                            // fresh object.
                            if (StringUtil.isNumeric(type)) {
                                int itype = Integer.parseInt(type);
                                voice.forward = (itype == 1);
                            }
                            // Runs after isread is applied, so a mode 1 voice with text counts as
                            // read even with isread='0'.
                            if (voice.hasText()) {
                                voice.isRead = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            LogUtil.e("AudioObject", "parseXml error", e);
            return null;
        }
        return voice;
    }

    @Override
    public String toString() {
        // Leaves out name, fid, localPath, fileSize and the forward and read flags.
        return "AudioObject{"
                + "md5='" + md5 + '\''
                + ", type='" + type + '\''
                + ", d=" + d
                + ", audioText='" + text + '\''
                + ", mode=" + mode
                + ", progress=" + progress
                + ", audioWidth=" + width
                + '}';
    }

    /**
     *  语音消息显示模式
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AudioMode {
    }
}
