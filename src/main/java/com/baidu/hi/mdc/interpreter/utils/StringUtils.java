package com.baidu.hi.mdc.interpreter.utils;

/**
 * Text checks of the protocol interpreter.
 */
public class StringUtils {

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
