// Stand-in for com.woozzu.android.util.StringMatcher, of the indexable list view sample library:
// whether a row's text belongs under an index letter.
package com.woozzu.android.util;

import java.util.Locale;

public class StringMatcher {
    /** True when value starts with keyword, case ignored; false when either is null or empty. */
    public static boolean match(String value, String keyword) {
        if (value == null || keyword == null || value.isEmpty() || keyword.isEmpty()) {
            return false;
        }
        return value.toUpperCase(Locale.ROOT).startsWith(keyword.toUpperCase(Locale.ROOT));
    }
}
