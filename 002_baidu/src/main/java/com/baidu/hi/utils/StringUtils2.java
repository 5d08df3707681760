package com.baidu.hi.utils;

public class StringUtils2 {
    /**
     * isNull rejects null and whitespace-only input. Character.isDigit also accepts non-ASCII
     * digits, and a long run like "99999999999" passes here yet overflows Integer.parseInt.
     */
    public static boolean isNumeric(String str) {
        if (isNull(str) || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * This is true for null and for whitespace-only text such as "  ". isEmpty is false for "  ".
     */
    public static boolean isNull(String str) {
        return !isNotBlank(str);
    }

    public static boolean isEmpty(String str) {
        return !isNotEmpty(str);
    }

    public static boolean isNotBlank(String str) {
        return str != null && str.trim().length() != 0;
    }

    public static boolean isNotBlankChars(CharSequence str) {
        return str != null && str.toString().trim().length() != 0;
    }

    public static boolean isNotEmpty(String str) {
        return str != null && str.length() != 0;
    }

    public static boolean hasNonBlankText(String text) {
        return text != null && text.trim().length() != 0;
    }
}
