/*
 * Wraps Android's Base64 for this app: encoding produces one line with no line breaks, decoding
 * uses the default flags, and null passes through as null in both directions.
 */
package com.baidu.hi.encoding;

import android.util.Base64;

/**
 * Base64 编解码（无换行）。
 */
public final class Base64Util {

    private Base64Util() {
    }

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * @throws IllegalArgumentException 不是合法的 Base64 文本
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.decode(text, Base64.DEFAULT);
    }
}
