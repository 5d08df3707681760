package com.baidu.hi.eapp.entity.json;

import com.baidu.hi.eapp.model.EappItem;

/**
 * The placeholder row of a common category that has no apps.
 */
public class EappEmptyEntity extends EappItem {

    @Override
    public int getViewType() {
        return 3;
    }
}
