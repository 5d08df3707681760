/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex characters,
 * returning "" for null input or when MD5 is unavailable.
 */
package com.baidu.hi.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    static final char[] digits = {
            '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
    };
    private static final String KEY_ALGORITHM = "MD5";

    /**
     * 返回Md5摘要字符串:
     * 默认MD5是16个字节长的一个8位的无符号字符数组，
     * 通过这个方法将它转成16进制的字符串，
     * 一个字节要用两个字符来表示，所以，该字符串是32个字符的长度。
     *
     * @param data 待摘要数据
     * @return String 消息摘要
     */
    public static String md5(String data) {
        String ret = "";
        if (data == null) {
            return ret;
        }

        try {
            MessageDigest md5 = MessageDigest.getInstance(KEY_ALGORITHM);
            // The text is encoded with the platform default charset, so the digest of non-ASCII
            // text depends on it.
            byte[] bytes = md5.digest(data.getBytes());
            final char[] chars = new char[32];
            int length = chars.length;
            // Fills chars from the end, writing each byte's low nibble and then its high nibble
            // backwards, so the result reads high-then-low in byte order. For example, byte 0xA5
            // (-91) becomes "a5", and b >>> 4 & 0xf still yields 0xa despite sign extension.
            for (int i = bytes.length - 1; i > -1; i--) {
                final byte b = bytes[i];
                chars[--length] = digits[b & 0xf];
                chars[--length] = digits[b >>> 4 & 0xf];
            }
            ret = new String(chars);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
