/*
 * Holds host rewrite rules read from a server response and applies them to URLs. parseHostResponse
 * replaces the exact-host and regex rule maps with the response's domains list, clears the lookup
 * cache and reads the passport_entry setting. getUrl rewrites the first occurrence of a URL's
 * host, trying the cache first, then exact rules, then regex rules. Both paths synchronize on the
 * instance, so a parse never interleaves with a lookup.
 */
package com.baidu.hi.utils;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析服务器返回的Host映射配置，并替换URL中的Host
 */
public class HostReplacement {
    private static final String TAG = "HostReplacement";
    private Map<String, String> oriHostMap = new ConcurrentHashMap<>();
    private Map<String, String> regexHostMap = new ConcurrentHashMap<>();
    /**
     * Holds each host's result from replaceHost, where an empty string records that no rule
     * matched; it is emptied on every parse.
     */
    private Map<String, String> replacedHostCache = new ConcurrentHashMap<>();
    public boolean hasReplacement = false;

    public String passportEntry;

    private enum HostType {
        ORI("ori"), REGEX("regex");

        @NonNull
        private String value;

        HostType(@NonNull String value) {
            this.value = value;
        }

        /**
         * The match ignores case; any other value, including null, falls back to ORI.
         */
        @NonNull
        protected static HostType parse(@NonNull String value) {
            for (HostType hostType : values()) {
                if (hostType.value.equalsIgnoreCase(value)) {
                    return hostType;
                }
            }
            return ORI;
        }
    }

    public synchronized void parseHostResponse(String response) {
        LogUtil.w(TAG, "Before ParseHostResponse: hasReplacement:" + hasReplacement + " regexHostMap.size:" + regexHostMap.size() + " oriHostMap.size:" + oriHostMap.size());
        JSONObject jsonObject = JSON.parseObject(response);
        JSONArray array = null;
        if (jsonObject != null) {
            array = jsonObject.getJSONArray("domains");
        }
        // Each key present in the response is removed from these copies, so the keys left over are
        // stale rules to delete from the live maps. A key that moves from ori to regex is put into
        // one map and deleted from the other.
        Map<String, String> oldOriHostMap = new ConcurrentHashMap<>(oriHostMap);
        Map<String, String> oldRegexHostMap = new ConcurrentHashMap<>(regexHostMap);

        if (array != null && !array.isEmpty()) {
            hasReplacement = true;
            for (int i = 0, k = array.size(); i < k; i++) {
                JSONObject obj = array.getJSONObject(i);
                String oriDomain = obj.getString("ori_domain");
                String endpoint = obj.getString("endpoint");
                String pattern = obj.getString("pattern");
                final HostType hostType = HostType.parse(pattern);
                switch (hostType) {
                    case REGEX: {
                        regexHostMap.put(oriDomain, endpoint);
                        oldRegexHostMap.remove(oriDomain);
                        break;
                    }
                    case ORI:
                    default: {
                        oriHostMap.put(oriDomain, endpoint);
                        oldOriHostMap.remove(oriDomain);
                        break;
                    }
                }
            }
        } else {
            // A missing or empty domains list, or no JSON object at all, leaves every old key in
            // the copies, so both maps end up empty.
            hasReplacement = false;
        }
        if (!oldOriHostMap.isEmpty()) {
            for (String key : oldOriHostMap.keySet()) {
                oriHostMap.remove(key);
            }
        }
        if (!oldRegexHostMap.isEmpty()) {
            for (String key : oldRegexHostMap.keySet()) {
                regexHostMap.remove(key);
            }
        }
        // Cached results may have come from rules that were just removed or changed.
        replacedHostCache.clear();
        LogUtil.w(TAG, "After ParseHostResponse: hasReplacement:" + hasReplacement + " regexHostMap.size:" + regexHostMap.size() + " oriHostMap.size:" + oriHostMap.size());

        if (jsonObject != null) {
            JSONArray jsonArray = jsonObject.getJSONArray("settings");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String id = object.getString("id");
                    String value = object.getString("value");
                    // Only the passport_entry id is read; other ids are ignored.
                    switch (id) {
                        case "passport_entry":
                            passportEntry = value;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @NonNull
    public String getUrl(@NonNull String oriUrl) {
        String result = replaceHost(oriUrl);
        LogUtil.w(TAG, "replacedUrl:" + result + " url:" + oriUrl);
        return result;
    }

    @NonNull
    private synchronized String replaceHost(@NonNull String oriUrl) {
        Uri uri = Uri.parse(oriUrl);
        String oriHost = uri.getHost();
        if (oriHost != null) {
            String pureHost = oriHost + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
            String oriUrlCache = replacedHostCache.get(pureHost);
            if (oriUrlCache != null) {
                // An empty cached value means the host has no replacement
                if (oriUrlCache.length() != 0) {
                    pureHost = oriUrlCache.startsWith("http") ? (uri.getScheme() == null ? "" : (uri.getScheme() + "://")) + pureHost : pureHost;
                    oriUrl = oriUrl.replaceFirst(Pattern.quote(pureHost), Matcher.quoteReplacement(oriUrlCache));
                }
            } else {
                String oriUrlFromMap = oriHostMap.get(pureHost);
                if (!TextUtils.isEmpty(oriUrlFromMap)) {
                    replacedHostCache.put(pureHost, oriUrlFromMap);
                    pureHost = oriUrlFromMap.startsWith("http") ? (uri.getScheme() == null ? "" : (uri.getScheme() + "://")) + pureHost : pureHost;
                    oriUrl = oriUrl.replaceFirst(Pattern.quote(pureHost), Matcher.quoteReplacement(oriUrlFromMap));
                } else {
                    if (!regexHostMap.isEmpty()) {
                        // Each key is compiled and must match the whole host, and the value may
                        // use groups: (.*)\.a\.com with $1.b.com turns x.a.com into x.b.com. If
                        // several keys match, the map's unspecified iteration order decides which
                        // one is used.
                        for (Map.Entry<String, String> regexHostItem : regexHostMap.entrySet()) {
                            Pattern pattern = Pattern.compile(regexHostItem.getKey());
                            Matcher matcher = pattern.matcher(pureHost);
                            if (matcher.matches()) {
                                String result = matcher.replaceFirst(regexHostItem.getValue());
                                replacedHostCache.put(pureHost, result);
                                oriUrl = oriUrl.replaceFirst(Pattern.quote(pureHost), Matcher.quoteReplacement(result));
                                return oriUrl;
                            }
                        }
                    }
                    // Cached so later calls for this host skip the regex scan.
                    replacedHostCache.put(pureHost, "");
                }
            }
        }
        // A URL without a host, such as a relative path, is returned unchanged.
        return oriUrl;
    }
}
