package com.baidu.hi.voice.utils;

/**
 * Phone numbers as the call screens show them.
 */
public final class PhoneNumUtil {

    private PhoneNumUtil() {
    }

    /**
     * An eleven-digit mobile number is grouped 3-4-4 ("138 0000 1234"); anything else, names
     * included, is returned as it is. Null stays null.
     */
    public static String format(String number) {
        if (number == null) {
            return null;
        }
        String digits = number.replace(" ", "").replace("-", "");
        if (digits.length() == 11 && digits.charAt(0) == '1' && digits.matches("\\d+")) {
            return digits.substring(0, 3) + " " + digits.substring(3, 7) + " " + digits.substring(7);
        }
        return number;
    }
}
