package com.baidu.hi.file.relayimage.request;

public enum RELAY_IMAGE_REQUEST_TYPE {
    UNKNOWN(0),         // 未知
    UPLOAD(1),          // 上传
    DOWNLOAD(2);        // 下载

    private final int code; // 请求类型的code

    RELAY_IMAGE_REQUEST_TYPE(final int code) {
        this.code = code;
    }

    private int getCode() {
        return code;
    }

    /**
     * Looks up a type by its code with a linear scan, e.g. 2 gives DOWNLOAD. Codes without a
     * match, such as 5, give UNKNOWN rather than null.
     */
    public static RELAY_IMAGE_REQUEST_TYPE parse(final int code) {

        for (RELAY_IMAGE_REQUEST_TYPE u : values()) {
            if (u.getCode() == code) {
                return u;
            }
        }
        return UNKNOWN;
    }
}
