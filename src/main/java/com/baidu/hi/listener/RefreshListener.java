package com.baidu.hi.listener;

/**
 * @ClassName: RefreshListener
 * @Description: 接口(监听刷新事件)
 */
public interface RefreshListener {

    /**
     * @Title: refresh
     * @Description: 监听刷新事件
     */
    void refresh();
}
