package com.baidu.hi.listener;

/**
 * 结束操作
 */
public interface FinishListener {

    /**
     * 结束
     */
    void onFinish();
}
