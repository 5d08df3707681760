/*
 * Converts each character in the basic CJK ideograph range to its first lowercase, toneless pinyin
 * reading through pinyin4j, and copies every other character unchanged. One shared instance holds
 * one output format, which the private constructor configures once and each lookup locks, so
 * concurrent callers never use it at the same time.
 */
package com.baidu.hi.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转换成拼音（小写、无声调），用于联系人排序和检索。
 */
public class CharacterParser {

    private static final CharacterParser INSTANCE = new CharacterParser();

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V makes the ü vowel come out as the letter v, so the pinyin stays plain ASCII
        // letters.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    /**
     * 把字符串中的汉字换成拼音（多音字取第一个读音），其它字符原样保留；null 返回空串。
     * 例如 "张三abc" 得到 "zhangsanabc"。
     */
    public String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() * 3);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] pinyins = null;
            // Only U+4E00 to U+9FA5 are looked up; anything else, and any character the library
            // gives no reading for, falls through to the unchanged append below.
            if (c >= 0x4e00 && c <= 0x9fa5) {
                try {
                    synchronized (format) {
                        pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    // A format error is only logged; pinyins stays null and the original character
                    // is kept.
                    LogUtil.e("CharacterParser", "toPinyin", e);
                }
            }
            if (pinyins != null && pinyins.length > 0) {
                sb.append(pinyins[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
