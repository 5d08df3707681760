package com.baidu.hi.webapp.core.webview.cachemannager.downloadmannager;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Ids of download tasks: the same address saved to the same folder always gets the same id, so a
 * download that is already running is recognised.
 */
final class TaskIdUtils {

    private TaskIdUtils() {
    }

    static int generateId(String url, String dir) {
        String key = url + "\n" + dir;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
            return ((digest[0] & 0xff) << 24) | ((digest[1] & 0xff) << 16) | ((digest[2] & 0xff) << 8)
                    | (digest[3] & 0xff);
        } catch (NoSuchAlgorithmException e) {
            return key.hashCode();
        }
    }
}
