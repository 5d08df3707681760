package com.baidu.eap.lib.crypto.encrypt;

import android.util.Base64;

/**
 * Base64 text of bytes, on one line.
 */
public class Base64Encoder {

    public static String encodeBase64String(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
