// Stand-in for com.baidu.android.common.security.Base64, the maker's common library: standard
// Base64 (java.util.Base64) of bytes, the encoded text in the charset the caller names.
package com.baidu.android.common.security;

import java.io.UnsupportedEncodingException;

public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data, String charsetName) throws UnsupportedEncodingException {
        return new String(java.util.Base64.getEncoder().encode(data), charsetName);
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
