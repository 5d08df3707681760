// Stand-in for com.baidu.apollon.armor.SafePay, the security part of the maker's payment SDK. It has no key here, so it encrypts nothing: every answer is empty.
package com.baidu.apollon.armor;

public class SafePay {
    private static final SafePay INSTANCE = new SafePay();

    public static SafePay getInstance() {
        return INSTANCE;
    }

    public String encryptProxy(String plain) {
        return "";
    }

    public String getpwProxy() {
        return "";
    }
}
