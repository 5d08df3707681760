package com.baidu.hi.mail.eas.providers;

import android.text.TextUtils;

/**
 * One mail address with its display name, as the store writes it: {@code Name <address>},
 * {@code "Name, with comma" <address>}, or the bare address.
 */
public class Address {
    private final String address;
    private final String name;

    public Address(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The display name, or the address itself when there is none.
     */
    public String getName() {
        return TextUtils.isEmpty(name) ? address : name;
    }

    /**
     * Parses one entry; null when it holds no address with an '@'.
     */
    public static Address getEmailAddress(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        String addr = s;
        String personal = null;
        int open = s.lastIndexOf('<');
        int close = s.lastIndexOf('>');
        if (open >= 0 && close > open) {
            addr = s.substring(open + 1, close).trim();
            personal = s.substring(0, open).trim();
            if (personal.length() >= 2 && personal.startsWith("\"") && personal.endsWith("\"")) {
                personal = personal.substring(1, personal.length() - 1).trim();
            }
        }
        if (TextUtils.isEmpty(addr) || addr.indexOf('@') <= 0) {
            return null;
        }
        return new Address(addr, personal);
    }
}
