/*
 * Removes one collection's elements from another, returning whether anything was removed, and
 * false when either argument is null.
 */
package com.baidu.hi.utils;

import java.util.AbstractCollection;
import java.util.Collection;

/**
 * 集合-工具类
 */
public class CollectionUtil {
    public static boolean removeAllOf(Collection collection, Collection subCollection) {
        boolean result = false;

        if (collection != null && subCollection != null) {
            if (collection instanceof AbstractCollection) {
                // For AbstractCollection subclasses an empty subCollection skips removeAll and
                // returns false; other collections still receive the call.
                if (!subCollection.isEmpty()) {
                    result = collection.removeAll(subCollection);
                }
            } else {
                result = collection.removeAll(subCollection);
            }
        }

        return result;
    }
}
