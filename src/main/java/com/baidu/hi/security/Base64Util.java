package com.baidu.hi.security;

import android.util.Base64;

/**
 * Base64 as the server uses it: encoding without line breaks; decoding accepts both.
 */
public class Base64Util {

    /**
     * Null gives null.
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Null gives null; text that is not Base64 throws IllegalArgumentException.
     */
    public static byte[] decode(String data) {
        if (data == null) {
            return null;
        }
        return Base64.decode(data, Base64.DEFAULT);
    }
}
