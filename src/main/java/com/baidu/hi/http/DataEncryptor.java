/*
 * Turns a string or byte array into encrypted bytes. Strings are first encoded as UTF-8, and both
 * paths then go through doEncrypt, which hands the bytes to the NetManager singleton and trims its
 * output. Empty input or input that cannot be encoded yields an empty array, not null.
 */
package com.baidu.hi.http;

import android.text.TextUtils;

import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * 数据加密类。
 * 
 */

public class DataEncryptor {

    /**
     * 加密字符串。
     * 
     * @param plainString 明文字符串
     * @return 返回加密之后的字节数据
     */
    public static byte[] encryptString(String plainString) {
        byte[] encryptedData = encryptStringBytes(plainString);

        return encryptedData;
    }

    /**
     * 加密字节数据。
     * 
     * @param plainData 字节数据
     * @return 返回加密之后的字节数据
     */
    public static byte[] encryptBytes(byte[] plainData) {
        byte[] data = doEncrypt(plainData);
        return data;
    }

    private static byte[] encryptStringBytes(String plainString) {
        if (TextUtils.isEmpty(plainString)) {
            return new byte[0];
        }

        final String encoding = "UTF-8";
        Charset encoder = Charset.forName(encoding);

        // Text that the UTF-8 encoder rejects is logged and yields an empty array.
        if (encoder.newEncoder().canEncode(plainString)) {
            ByteBuffer buffer = encoder.encode(CharBuffer.wrap(plainString));
            // The buffer's backing array can be larger than the encoded bytes, so exactly limit()
            // bytes are copied; for "héllo" that is 6 bytes.
            byte[] data = new byte[buffer.limit()];
            buffer.get(data, 0, data.length);

            byte[] encryptedData = doEncrypt(data);
            return encryptedData;
        }

        LogUtil.e("coprLogic", "encryptData: cannot encode string");
        return new byte[0];
    }

    /**
     * 调用加密函数。
     * 
     * @param plainData 字节数据。
     * @return 返回的加密后的字节数据。
     */
    private static byte[] doEncrypt(byte[] plainData) {
        if (plainData == null || plainData.length == 0) {
            return new byte[0];
        }

        // The output buffer is twice the input size, and transceive returns how many of its bytes
        // hold the result; only that prefix is copied. For example, a 10-byte input gets a 20-byte
        // buffer, and a returned length of 16 yields 16 bytes.
        byte[] dst = new byte[plainData.length * 2];
        int length = 0;

        length = NetManager.getInstance().transceive(plainData, dst, length, length);

        byte[] encryptedData = new byte[length];
        System.arraycopy(dst, 0, encryptedData, 0, length);
        return encryptedData;
    }
}
