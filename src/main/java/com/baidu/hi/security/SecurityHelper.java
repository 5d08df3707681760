package com.baidu.hi.security;

import java.nio.charset.Charset;

/**
 * Decodes the parameters that web apps pass in encoded form (URL-safe or plain Base64 of UTF-8
 * text).
 */
public class SecurityHelper {

    /**
     * Null or text that is not Base64 gives "".
     */
    public static String decode(String encoded) {
        if (encoded == null) {
            return "";
        }
        try {
            byte[] bytes = android.util.Base64.decode(encoded.trim().replace('-', '+').replace('_', '/'), android.util.Base64.DEFAULT);
            return new String(bytes, Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
