/*
 * Serves an array's size and items as text; a null array counts as empty.
 */
package com.baidu.hi.task.views.widget;

/**
 * 以数组为数据的滚轮适配器，每项显示 toString()。
 */
public class ArrayWheelAdapter<T> {

    private final T[] items;

    public ArrayWheelAdapter(T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    /**
     * 第 index 项的文字；越界时为 null
     */
    public String getItem(int index) {
        if (items == null || index < 0 || index >= items.length) {
            return null;
        }
        // A null element reads as an empty string, keeping null for out-of-range indexes.
        return items[index] == null ? "" : items[index].toString();
    }
}
