/*
 * Holds one staff member's name, department, email, mobile number and seat, and converts them to
 * and from a single staff_detail XML element. toXml writes the five values as attributes escaped
 * with escapeHtmlEntities, and both parsers undo that with unescapeHtmlEntities. parseStaffDetail
 * reads a whole string on its own parser, while parseStaff reads from a parser the caller already
 * has open and stops at the element's closing tag.
 */
package com.baidu.hi.entity;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtil;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 企业通讯录体系人员详情
 */
public class StaffDetail {

    private String name; // 姓名

    private String dept; // 部门

    private String email; // 邮箱

    private String mobile; // 手机

    private String seat; // 工位

    /**
     * 根据信息生成 XML
     */
    public String toXml() {
        // Attributes are written in a fixed order, and the element is self-closing, so it has no
        // text or children.
        return "<staff_detail "
               + "name=\"" + StringUtil.escapeHtmlEntities(name) + "\" "
               + "email=\"" + StringUtil.escapeHtmlEntities(email) + "\" "
               + "dept=\"" + StringUtil.escapeHtmlEntities(dept) + "\" "
               + "mobile=\"" + StringUtil.escapeHtmlEntities(mobile) + "\" "
               + "seat=\"" + StringUtil.escapeHtmlEntities(seat) + "\" />";
    }

    /**
     * 从 XML 中解析出人员详情对象
     */
    public static StaffDetail parseStaffDetail(final String xmlString) {
        if (xmlString == null || xmlString.length() == 0) {
            return null;
        }

        StaffDetail detailStaff = null;

        final XmlPullParser parser = Xml.newPullParser();
        // Surrounding whitespace is trimmed before parsing.
        final StringReader reader = new StringReader(xmlString.trim());
        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            // Reads to the end of the document rather than stopping at the closing tag, so when
            // several staff_detail elements appear the last one wins.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                    case XmlPullParser.TEXT:
                    case XmlPullParser.CDSECT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("staff_detail".equals(parser.getName())) {
                            // A new object is made at each staff_detail tag; a missing or empty
                            // attribute leaves its field null.
                            detailStaff = new StaffDetail();
                            String tempValue = parser.getAttributeValue(null, "name");
                            if (null != tempValue && tempValue.length() > 0) {
                                detailStaff.name = StringUtil.unescapeHtmlEntities(tempValue);
                            }
                            tempValue = parser.getAttributeValue(null, "email");
                            if (null != tempValue && tempValue.length() > 0) {
                                detailStaff.email = StringUtil.unescapeHtmlEntities(tempValue);
                            }
                            tempValue = parser.getAttributeValue(null, "dept");
                            if (null != tempValue && tempValue.length() > 0) {
                                detailStaff.dept = StringUtil.unescapeHtmlEntities(tempValue);
                            }
                            tempValue = parser.getAttributeValue(null, "mobile");
                            if (null != tempValue && tempValue.length() > 0) {
                                detailStaff.mobile = StringUtil.unescapeHtmlEntities(tempValue);
                            }
                            tempValue = parser.getAttributeValue(null, "seat");
                            if (null != tempValue && tempValue.length() > 0) {
                                detailStaff.seat = StringUtil.unescapeHtmlEntities(tempValue);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse or read error the failure is logged and whatever was built so far is
            // returned, which may be null or a partly filled object.
            LogUtil.e("StaffDetail", "", e);
        } finally {
            // The reader is closed whether or not parsing succeeded.
            IoUtils.closeQuietly(reader);
        }
        return detailStaff;
    }

    /**
     * 从 XmlPullParser 解析出人员详情对象
     */
    public static StaffDetail parseStaff(final XmlPullParser parser) {
        StaffDetail detailStaff = null;

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                    case XmlPullParser.TEXT:
                    case XmlPullParser.CDSECT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("staff_detail".equals(parser.getName())) {
                            detailStaff = new StaffDetail();
                            String tempValue = parser.getAttributeValue(null, "name");
                            if (null != tempValue && tempValue.length() > 0) {
                                detailStaff.name = StringUtil.unescapeHtmlEntities(tempValue);
                            }
                            tempValue = parser.getAttributeValue(null, "email");
                            if (null != tempValue && tempValue.length() > 0) {
                                detailStaff.email = StringUtil.unescapeHtmlEntities(tempValue);
                            }
                            tempValue = parser.getAttributeValue(null, "dept");
                            if (null != tempValue && tempValue.length() > 0) {
                                detailStaff.dept = StringUtil.unescapeHtmlEntities(tempValue);
                            }
                            tempValue = parser.getAttributeValue(null, "mobile");
                            if (null != tempValue && tempValue.length() > 0) {
                                detailStaff.mobile = StringUtil.unescapeHtmlEntities(tempValue);
                            }
                            tempValue = parser.getAttributeValue(null, "seat");
                            if (null != tempValue && tempValue.length() > 0) {
                                detailStaff.seat = StringUtil.unescapeHtmlEntities(tempValue);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Returns at the matching end tag and leaves the caller's parser on that
                        // END_TAG, so the caller continues from there; without it the loop runs to
                        // the end of the document.
                        if ("staff_detail".equals(parser.getName())) {
                            return detailStaff;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // Errors are logged and the object built so far, possibly null, is returned.
            LogUtil.e("StaffDetail", "", e);
        }
        return detailStaff;
    }

    public String getName() {
        return name;
    }

    public String getDept() {
        return dept;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }
}
