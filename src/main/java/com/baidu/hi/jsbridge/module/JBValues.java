/*
 * Converts loosely typed bridge values into booleans, doubles, text and JSON for the map and array
 * implementations. Every helper accepts null or a value of the wrong kind and falls back to false,
 * 0, null or the JSON literal null instead of throwing.
 */
package com.baidu.hi.jsbridge.module;

import com.alibaba.fastjson.JSON;

/**
 * Conversions shared by the map and array implementations.
 */
final class JBValues {

    private JBValues() {
    }

    /**
     * Strings go through Boolean.parseBoolean, so only "true" in any letter case is true. Any
     * nonzero number is true, so 0.5 gives true.
     */
    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return false;
    }

    /**
     * Strings are trimmed before parsing, so " 3.5 " gives 3.5; unparsable text such as "abc"
     * gives 0.
     */
    static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return 0;
    }

    static String toText(Object value) {
        // A callback has no text form, so it reads the same as a missing value.
        if (value == null || value instanceof JBCallback) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Double) {
            double d = (Double) value;
            // Whole doubles below 1e15 print without a fraction: 3.0 gives "3" and 1e7 gives
            // "10000000". NaN fails the rint test, so it falls through to "NaN".
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return String.valueOf((long) d);
            }
        }
        if (value instanceof JBMap) {
            return ((JBMap) value).toJson();
        }
        if (value instanceof JBArray) {
            return ((JBArray) value).toJson();
        }
        return String.valueOf(value);
    }

    static String quote(String text) {
        // fastjson adds the surrounding quotes and escapes quotes and control characters.
        return JSON.toJSONString(text);
    }

    /**
     * JSON text of one value; strings quoted, maps and arrays as objects and arrays.
     */
    static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof JBMap) {
            return ((JBMap) value).toJson();
        }
        if (value instanceof JBArray) {
            return ((JBArray) value).toJson();
        }
        if (value instanceof Boolean || value instanceof Integer || value instanceof Long) {
            return String.valueOf(value);
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // JSON has no NaN or Infinity, so these are written as null.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return "null";
            }
            // Other numbers go through toText as a double, so a Short 5 or a Double 2.0 is written
            // as 2 or 5 without ".0".
            return toText(d);
        }
        return quote(String.valueOf(value));
    }
}
