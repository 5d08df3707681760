// Stand-in for com.baidu.sapi2.dto.PassNameValuePair, the maker's sign-in SDK: one extra parameter of a sign-in page.
package com.baidu.sapi2.dto;

public class PassNameValuePair {
    private final String name;
    private final String value;

    public PassNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
