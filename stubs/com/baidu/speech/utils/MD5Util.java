// Stand-in for com.baidu.speech.utils.MD5Util of the speech SDK: MD5 of bytes and files as hex.
package com.baidu.speech.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /** MD5 of a model file given by path; null when the file isn't there. */
    public static String getModleFileMD5String(String path) throws IOException {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        return getFileMD5String(file);
    }

    public static String getFileMD5String(File file) throws IOException {
        MessageDigest md = newDigest();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return hex(md.digest(), false);
    }

    public static String toMd5(byte[] bytes, boolean uppercase) {
        MessageDigest md = newDigest();
        md.update(bytes);
        return hex(md.digest(), uppercase);
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] digest, boolean uppercase) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(String.format(uppercase ? "%02X" : "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
