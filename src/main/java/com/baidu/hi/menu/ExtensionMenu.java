/*
 * Keeps a list of named app entries, each with an order number, and re-sorts the whole list by
 * that number, ascending, after each addItem.
 */
package com.baidu.hi.menu;

import com.baidu.hi.eapp.entity.EappEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The extension entries of a menu: each app's extension under its display name, kept in the order
 * the extension gives.
 */
public class ExtensionMenu {

    public static class Item {
        public final String name;
        public final EappEntity entity;
        public final int order;

        Item(String name, EappEntity entity, int order) {
            this.name = name;
            this.entity = entity;
            this.order = order;
        }
    }

    private final List<Item> items = new ArrayList<>();

    public void addItem(String name, EappEntity entity, int order) {
        items.add(new Item(name, entity, order));
        // Collections.sort is stable, so items with equal order stay in the order they were added,
        // and the comparator compares rather than subtracts, so extreme order values cannot
        // overflow.
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                return lhs.order < rhs.order ? -1 : (lhs.order == rhs.order ? 0 : 1);
            }
        });
    }

    public List<Item> getItems() {
        // Returns the list itself, so changes made by a caller skip the sorting.
        return items;
    }
}
