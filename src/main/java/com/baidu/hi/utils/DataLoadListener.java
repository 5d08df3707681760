package com.baidu.hi.utils;

/**
 * Both callbacks pass the more-items flag as an int, not a boolean.
 */
public interface DataLoadListener {

    /**
     * 加载数据
     * @param isMore 是否有更多项需要加载
     */
    void loadData(int isMore);

    /**
     * 加载完成
     * @param isMore 是否有更多项需要加载
     */
    void loadFinish(int isMore);
}
