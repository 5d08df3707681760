/*
 * Parses a string of quoted pairs such as "a"="1";"b"="2"; into a map. Empty or null input gives
 * an empty map.
 */
package com.baidu.hi.utils;

import java.util.HashMap;

public class QueryParser {

    public static HashMap<String, String> parsePairs(String input) {
        HashMap<String, String> result = new HashMap<>();

        if (input == null || input.length() == 0) {
            return result;
        }

        String[] array = input.split("\";");
        for (String item : array) {
            // Dropping the first character removes the opening quote. For example, "a"="1 becomes
            // a"="1, which splits into a and 1. Items that do not split into exactly two parts are
            // skipped.
            String[] values = item.substring(1).split("\"=\"");
            if (values.length == 2)
                result.put(values[0], values[1]);
        }

        return result;
    }
}
