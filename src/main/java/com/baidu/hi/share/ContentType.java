/*
 * Maps share content kinds between three forms: the enum constant with its numeric code, a
 * lowercase name string, and a separate numeric code used in XML for contact-card types.
 * getStringValue and valueFromString are inverses for codes 1 to 11, as are valueOf(int) and the
 * constant's own code. valyeToXml and valueFromXml translate the five card types to and from their
 * XML codes. Lookups that find no match fall back to UNKNOWN, except the XML path, which yields
 * NAMECARDERROR or null.
 */
package com.baidu.hi.share;

import com.baidu.hi.utils.LogUtil;

public enum  ContentType {

    /**
     * 名片错误信息
     */
    NAMECARDERROR(-1),
    /**
     * 未知
     */
    UNKNOWN(0),
    /**
     * 网页
     */
    WEB(1),
    /**
     * 图片
     */
    IMAGE(2),
    /**
     * 文本
     */
    TEXT(3),
    /**
     * 音乐
     */
    MUSIC(4),
    /**
     * 视频
     */
    VIDEO(5),
    /**
     * APP
     */
    APP(6),
    /**
     * 公共名片
     */
    VCARDPUBLIC(7),
    /**
     * 群名片
     */
    VCARDGROUP(8),
    /**
     * 好友名片
     */
    VCARDFRIEND(9),
    /**
     * 手机联系人
     */
    PHONE_CONTACT(10),
    /**
     * 话题名片
     */
    VCARDTOPIC(11),
    /**
     * 系统文本消息
     */
    SYS_TEXT(30),
    /**
     * SYS_IMAGE and SYS_FILE, like SYS_TEXT, have no case in getStringValue or valueOf(int), so
     * those methods give "unkown" and UNKNOWN for them. SYS_FILE also has no name in any string
     * lookup.
     */
    SYS_IMAGE(31),
    SYS_FILE(32);

    /**
     * Numeric code from the constant's declaration. Its getter is private, so outside code cannot
     * read the code directly.
     */
    private final int value;

    ContentType(final int value) {
        this.value = value;
    }

    ContentType(final String value) {
        this.value = valueOfString(value).getValue();
    }

    private int getValue() {
        return value;
    }

    /**
     * 获取转换后的string.
     *
     * @return 结果字符串。
     */
    public String getStringValue() {
        // Only codes 1 to 11 have names; NAMECARDERROR, UNKNOWN and the SYS_ types fall to the
        // default. The names match valueFromString's keys, so VCARDPUBLIC gives "pubvcard", which
        // valueFromString turns back into VCARDPUBLIC.
        String result = "unkown";
        switch (value) {
            case 1: result = "web";
                break;
            case 2: result = "image";
                break;
            case 3: result = "text";
                break;
            case 4: result = "music";
                break;
            case 5: result = "video";
                break;
            case 6: result = "app";
                break;
            case 7: result = "pubvcard";
                break;
            case 8: result = "vcardgroup";
                break;
            case 9: result = "vcardfriend";
                break;
            case 10: result = "phoneccontact";
                break;
            case 11: result = "vcardtopic";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Unlike valueFromString, this lowercases its input and also knows sys_text and sys_image, so
     * "SYS_IMAGE" gives SYS_IMAGE here but UNKNOWN there.
     */
    private static ContentType valueOfString(final String value) {
        ContentType result;
        switch (value.toLowerCase()) {
            case "web":
                result = WEB;
                break;
            case "text":
                result = TEXT;
                break;
            case "image":
                result = IMAGE;
                break;
            case "music":
                result = MUSIC;
                break;
            case "video":
                result = VIDEO;
                break;
            case "app":
                result = APP;
                break;
            case "pubvcard":
                result = VCARDPUBLIC;
                break;
            case "vcardgroup":
                result = VCARDGROUP;
                break;
            case "vcardtopic":
                result = VCARDTOPIC;
                break;
            case "vcardfriend":
                result = VCARDFRIEND;
                break;
            case "phoneccontact":
                result = PHONE_CONTACT;
                break;
            case "sys_text":
                result = ContentType.SYS_TEXT;
                break;
            case "sys_image":
                result = ContentType.SYS_IMAGE;
                break;
            default:
                result = UNKNOWN;
        }
        return result;
    }

    /**
     * 数字转换格式。
     *
     * @param value 值
     * @return 返回结果
     */
    public static ContentType valueOf(final int value) {
        ContentType result;
        // Inverts the constant's code only for 1 to 11: valueOf(-1), valueOf(30) or any other
        // number returns UNKNOWN, never NAMECARDERROR or a SYS_ type.
        switch (value) {
            case 1:
                result = WEB;
                break;
            case 2:
                result = IMAGE;
                break;
            case 3:
                result = TEXT;
                break;
            case 4:
                result = MUSIC;
                break;
            case 5:
                result = VIDEO;
                break;
            case 6:
                result = APP;
                break;
            case 7:
                result = VCARDPUBLIC;
                break;
            case 8:
                result = VCARDGROUP;
                break;
            case 9:
                result = VCARDFRIEND;
                break;
            case 10:
                result = PHONE_CONTACT;
                break;
            case 11:
                result = VCARDTOPIC;
                break;
            default:
                result = UNKNOWN;
                break;
        }
        return result;
    }

    /**
     * 字符串转换为类型。
     * @param value string值
     * @return 返回结果
     */
    public static ContentType valueFromString(final String value) {
        ContentType result;
        // The match is exact and case-sensitive, so "Web" gives UNKNOWN. A null value throws
        // NullPointerException, because a string switch calls hashCode on it.
        switch (value) {
            case "web":
                result = WEB;
                break;
            case "text":
                result = TEXT;
                break;
            case "image":
                result = IMAGE;
                break;
            case "music":
                result = MUSIC;
                break;
            case "video":
                result = VIDEO;
                break;
            case "app":
                result = APP;
                break;
            case "pubvcard":
                result = VCARDPUBLIC;
                break;
            case "vcardgroup":
                result = VCARDGROUP;
                break;
            case "vcardtopic":
                result = VCARDTOPIC;
                break;
            case "vcardfriend":
                result = VCARDFRIEND;
                break;
            case "phoneccontact":
                result = PHONE_CONTACT;
                break;
            default:
                result = UNKNOWN;
                break;
        }
        return result;
    }

    /**
     * 不同的分享名片类型，在xml打包时，需要分别处理，xml中使用类型编码，
     * 因此必须对其进行转换。
     * @param type 类型
     * @return 转换后的值
     */
    public static int valyeToXml(final ContentType type) {
        // The XML code is not the enum's own code: VCARDFRIEND (9) becomes 1, VCARDGROUP (8)
        // becomes 2, VCARDTOPIC (11) becomes 6, VCARDPUBLIC (7) stays 7 and PHONE_CONTACT (10)
        // becomes 8. Non-card types yield -1, and a null type throws NullPointerException from the
        // enum switch.
        int result = -1;
        switch (type) {
            case VCARDFRIEND:
                result = 1;
                break;
            case VCARDGROUP:
                result = 2;
                break;
            case VCARDTOPIC:
                result = 6;
                break;
            case VCARDPUBLIC:
                result = 7;
                break;
            case PHONE_CONTACT:
                result = 8;
                break;
            default: break;
        }
        return result;
    }

    /**
     * xml值转换。
     * @param value value
     * @return  value
     */
    public static ContentType valueFromXml(final String value) {
        ContentType ret = null;
        try {
            // There are three outcomes. A known card code such as "2" gives VCARDGROUP. Any other
            // number, including the "-1" that valyeToXml produces, gives NAMECARDERROR. A null or
            // non-numeric string makes Integer.valueOf throw, which is logged and leaves the
            // result null.
            switch (Integer.valueOf(value)) {
                case 1: ret = VCARDFRIEND;
                    break;
                case 2: ret = VCARDGROUP;
                    break;
                case 6: ret = VCARDTOPIC;
                    break;
                case 7: ret = VCARDPUBLIC;
                    break;
                case 8: ret = PHONE_CONTACT;
                    break;
                default:
                    ret = NAMECARDERROR;
                    break;
            }
        } catch (Exception e) {
            LogUtil.e("", "Exception", e);
        }

        return ret;
    }

}
