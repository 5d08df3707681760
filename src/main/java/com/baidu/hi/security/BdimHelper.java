package com.baidu.hi.security;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells the company's own web apps from others: by the host of their pages, and by the secret key
 * that an app presents. Both lists are filled from the server's configuration.
 */
public class BdimHelper {

    static final Set<String> trustedHosts = ConcurrentHashMap.newKeySet();
    static final Map<String, String> keysBySeckey = new ConcurrentHashMap<>();

    public static void setTrustedHosts(Set<String> hosts) {
        trustedHosts.clear();
        if (hosts != null) {
            trustedHosts.addAll(hosts);
        }
    }

    public static void putSeckey(String seckey, String key) {
        keysBySeckey.put(seckey, key);
    }

    /**
     * The first of the comma-separated urls whose host is a trusted host or below one; null when
     * none is.
     */
    public static String checkBdim(String urls) {
        if (TextUtils.isEmpty(urls)) {
            return null;
        }
        for (String url : urls.split(",")) {
            String host = Uri.parse(url.trim()).getHost();
            if (host == null) {
                continue;
            }
            for (String trusted : trustedHosts) {
                if (host.equals(trusted) || host.endsWith("." + trusted)) {
                    return url.trim();
                }
            }
        }
        return null;
    }

    /**
     * The app key registered for seckey, or null for an app that is not the company's.
     */
    public static String getKeyBySeckey(String seckey) {
        if (TextUtils.isEmpty(seckey)) {
            return null;
        }
        return keysBySeckey.get(seckey);
    }
}
