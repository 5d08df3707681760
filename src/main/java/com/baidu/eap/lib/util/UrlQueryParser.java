/*
 * Splits a raw query string on '&' into a map from key to values. Keys keep the order they were
 * first seen and values keep their arrival order, so a repeated key collects every value. Keys and
 * values are percent-decoded with Uri.decode.
 */
package com.baidu.eap.lib.util;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utility class for parsing URI query string.
 */
public class UrlQueryParser {
    @Nullable
    public static Map<String, List<String>> parseQuery(@Nullable String queryString) {
        Map<String, List<String>> params;
        // A null query gives an empty map that cannot be modified, rather than null.
        if (queryString == null) {
            params = Collections.emptyMap();
        } else {
            params = new LinkedHashMap<>();
            String[] rawParameters = queryString.split("&");
            for (String rawParameter : rawParameters) {
                String key;
                String value;
                int pos = rawParameter.indexOf("=");
                // pos > 0 needs a non-empty name. "=x" has pos 0, so it is kept whole and
                // undecoded as the key "=x" with a null value. A part with no '=' is also kept
                // undecoded as the key.
                if (pos > 0) {
                    key = Uri.decode(rawParameter.substring(0, pos));
                } else {
                    key = rawParameter;
                }
                if (!params.containsKey(key)) {
                    params.put(key, new LinkedList<String>());
                }
                // A missing or empty value is stored as null. For example, "a=&a=1&b" gives a →
                // [null, "1"] and b → [null].
                if (pos > 0 && rawParameter.length() > pos + 1) {
                    value = Uri.decode(rawParameter.substring(pos + 1));
                } else {
                    value = null;
                }
                List<String> values = params.get(key);
                values.add(value);
            }
        }
        return params;
    }
}
