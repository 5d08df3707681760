/*
 * Holds one immutable name and value pair for an HTTP header or form field, and toString renders
 * it as "name: value".
 */
package com.baidu.hi.http;

/**
 * 一个 http 头（或表单字段）：名字和值。
 */
public class HttpHeader {

    private final String name;
    private final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
