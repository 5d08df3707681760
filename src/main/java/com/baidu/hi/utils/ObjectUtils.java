/*
 * Null-tolerant equality, hashing and non-null checks.
 */
package com.baidu.hi.utils;

import java.util.Arrays;

/**
 * 对象比较和哈希的空值安全写法。
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equals(Object a, Object b) {
        // The identity test also makes two nulls equal; a null a with a non-null b gives false
        // without calling equals.
        return (a == b) || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        // Order-sensitive over the arguments; no arguments give 1.
        return Arrays.hashCode(values);
    }

    /**
     * @throws NullPointerException obj 为 null
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }
}
