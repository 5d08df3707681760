package com.baidu.hi.file.bos;

/**
 * Maps numeric header codes and HTTP header names both ways. Any lookup that finds no match yields
 * UNKNOWN rather than null.
 */
public enum  BOS_HEADER_TYPE {
    // Unknown 未知
    UNKNOWN(0, "Unknown"),
    // Host  建立和服务器的网络连接。
    HOST(1, "Host"),
    // Date 请求的时间和日期
    DATE(2, "Date"),
    // Authorization  请求消息的身份验证信息。
    AUTHORIZATION(3, "Authorization"),
    // Content-Type  内容的类型，包括MIME类型和字符编码。
    CONTENT_TYPE(4, "Content-Type"),
    // Content-Length  HTTP请求内容的长度（字节数）。
    CONTENT_LENGTH(5, "Content-Length"),
    // Content-MD5 以base64 编码的内容MD5 摘要算法结果。
    CONTENT_MD5(6, "Content-Md5"),
    // ETag  文件上传成功在服务器返回的头域中有创建该头域
    ETAG(7, "ETag"),
    // Range  断点续传的文件范围，需要指定下载文件的开始位置和结束位置，范围的值使用10进制数，并且是文件的实际值的字节偏移量。
    RANGE(8, "Range"),
    // Content-Range  断点续传时上传的文件范围。
    CONTENT_RANGE(9, "Content-Range"),
    // x-bce-request-id  请求ID，BOS在成功处理了用户请求时返回此头域。
    X_BCE_REQUEST_ID(10, "x-bce-request-id"),
    // x-bce-debug-id  请求的调试ID
    X_BCE_DEBUG_ID(11, "x-bce-debug-id"),
    // User-Agent 发送请求的身份。
    USER_AGENT(12, "User-Agent"),
    // Accept  用于指定文件响应类型(text/html, audio/*,image/png 或者其它)
    ACCEPT(13, "Accept"),
    // Cache-Control  指定该GetObject请求的响应消息头
    CACHE_CONTROL(14, "Cache-Control"),
    // Pragma 指定该GetObject请求的响应消息头
    PRAGMA(15, "Pragma"),
    // Expect  用于指定HTTP头，允许服务器 100(continue)接到这个头
    EXPECT(16, "Expect");

    final int code;
    final String name;

    private int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    BOS_HEADER_TYPE(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * This scans values() in order. A code that no constant carries returns UNKNOWN.
     */
    public static BOS_HEADER_TYPE parse(int code) {
        for (BOS_HEADER_TYPE h : BOS_HEADER_TYPE.values()) {
            if (h.getCode() == code) {
                return h;
            }
        }
        return UNKNOWN;
    }

    /**
     * Matching is exact and case-sensitive, so "Content-MD5" does not find CONTENT_MD5, whose name
     * is "Content-Md5". A null name matches nothing and returns UNKNOWN.
     */
    public static BOS_HEADER_TYPE parse(String name) {
        for (BOS_HEADER_TYPE h : BOS_HEADER_TYPE.values()) {
            if (h.getName().equals(name)) {
                return h;
            }
        }
        return UNKNOWN;
    }


}
