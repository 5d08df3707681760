/*
 * Wraps a list of Friend entries in a public field that starts null.
 */
package com.baidu.hi.entity;

import java.util.List;

/**
 * List Item包裹
 * 
 */
public class ItemList {
    public List<Friend> items;
}
