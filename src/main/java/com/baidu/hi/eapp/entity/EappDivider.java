package com.baidu.hi.eapp.entity;

import com.baidu.hi.eapp.model.EappItem;

/**
 * The row after the common apps that separates them from the rest of the list.
 */
public class EappDivider extends EappItem {

    @Override
    public int getViewType() {
        return 5;
    }
}
