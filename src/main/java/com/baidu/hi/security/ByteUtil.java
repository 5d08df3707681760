package com.baidu.hi.security;

import java.nio.charset.Charset;

/**
 * Bytes of text as they go into credentials.
 */
public class ByteUtil {

    /**
     * The UTF-8 bytes of str; null gives null.
     */
    public static byte[] getBytes(String str) {
        if (str == null) {
            return null;
        }
        return str.getBytes(Charset.forName("UTF-8"));
    }
}
