/*
 * Direction of a file transfer (unknown, download, upload), with a numeric code and a lookup from
 * code.
 */
package com.baidu.hi.file.bos;

public enum FILE_LOAD_TYPE {
    /**
     * 未知, 默认值
     */
    UNKNOWN(0),

    /**
     * 下载
     */
    DOWNLOAD(1),

    /**
     * 上传
     */
    UPLOAD(2);

	final int code;

    FILE_LOAD_TYPE(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static FILE_LOAD_TYPE parse(int code) {
        for (FILE_LOAD_TYPE fl : FILE_LOAD_TYPE .values()) {
            if (fl.code == code) {
                return fl;
            }
        }

        // Any code outside 0 to 2, such as -1, parses to UNKNOWN.
        return UNKNOWN;
    }
}
