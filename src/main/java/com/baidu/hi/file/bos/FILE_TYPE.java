/*
 * File categories with stable numeric codes from 0 to 22, used for both broad groups (image,
 * video) and specific formats (word, pdf, axure), convertible back from a code.
 */
package com.baidu.hi.file.bos;

public enum FILE_TYPE {

    /**
     * 未知
     */
    UNKNOWN(0),

    /**
     * 文档
     */
    DOCUMENT(1),

    /**
     * 图片
     */
    IMAGE(2),

    /**
     * 音乐
     */
    MUSIC(3),

    /**
     * 视频
     */
    VIDEO(4),

    /**
     * zip
     */
    ZIP(5),

    /**
     * apk
     */
    APK(6),

    /**
     * 其它
     */
    OTHERS(7),

    /**
     * 文件夹
     */
    FOLDER(8),

    /**
     * 非文件夹
     */
    NOT_FOLDER(9),

    /**
     * 所有类型
     */
    ALL(10),

    /**
     * TXT文本
     */
    TXT(11),

    /**
     * word
     */
    WORD(12),

    /**
     * excel
     */
    EXCEL(13),

    /**
     * ppt
     */
    PPT(14),

    /**
     * pdf
     */
    PDF(15),

    /**
     * ps
     */
    PS(16),

    /**
     * ai
     */
    AI(17),

    /**
     * ae
     */
    AE(18),

    /**
     * pages
     */
    PAGES(19),

    /**
     * number
     */
    NUMBER(20),

    /**
     * key
     */
    KEY(21),

    /**
     * axure
     */
    AXURE(22);

    final int code;

    FILE_TYPE(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans constants in declaration order and returns the one whose code matches.
     */
    public static FILE_TYPE parse(int code) {
        for (FILE_TYPE fl : FILE_TYPE.values()) {
            if (fl.getCode() == code) {
                return fl;
            }
        }

        // Unmatched codes such as 23 or -1 map to UNKNOWN, so callers never receive null.
        return UNKNOWN;
    }
}
