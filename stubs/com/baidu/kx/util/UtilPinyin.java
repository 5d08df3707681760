// Stand-in for com.baidu.kx.util.UtilPinyin, the maker's pinyin helper (a native library on the
// device). It hands on to the served pinyin4j package: each Chinese character becomes its first
// reading in capital letters without tone (two characters read zhang san give "ZHANGSAN"), as the
// index bars that sort by it expect; every other character stays as it is.
package com.baidu.kx.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class UtilPinyin {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private UtilPinyin() {
    }

    /** The name spelled in pinyin; null gives "". */
    public static String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length() * 3);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] readings = null;
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                try {
                    readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    readings = null;
                }
            }
            if (readings != null && readings.length > 0) {
                out.append(readings[0]);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String getPinyin(String text) {
        return toPinyin(text);
    }

    /** The sort key of a name: its pinyin, every letter a capital. */
    public static String toSortPinyin(String text) {
        return toPinyin(text).toUpperCase(java.util.Locale.US);
    }

    public static String convert(String text) {
        return toPinyin(text);
    }

    public static String format(String text) {
        return toPinyin(text);
    }

    public static String sl(String text) {
        return toPinyin(text);
    }
}
