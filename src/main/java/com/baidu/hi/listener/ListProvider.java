/*
 * Returns a list of items of any element type matching a given text string.
 */
package com.baidu.hi.listener;

import java.util.List;

public interface ListProvider {
    List<?> getItems(String text);
}
