package com.baidu.hi.file.fragment;

/**
 * tab选择接口
 *
 */
interface TabSelectListener {
    /**
     * 选中tab
     * @param position tab位置
     */
    void onTabSelect(int position);

    /**
     * 重新选中tab
     * @param position tab位置
     */
    void onTabReselect(int position);
}
