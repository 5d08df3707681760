package com.baidu.hi.msgsearch;

/**
 * Clicks on the items of a list, handed the item (or its position) they were made on.
 */
public interface ItemActionListener<T> {

    void onItemClick(T item);

    void onItemLongClick(T item);
}
