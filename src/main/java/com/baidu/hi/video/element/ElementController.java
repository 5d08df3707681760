/*
 * Callbacks through which each element reports its start, finish or failure by index.
 */
package com.baidu.hi.video.element;

public interface ElementController {


    void markStarted(int index);

    void markFinished(int index);

    /**
     * 标记Element失败
     *
     * @param index
     */
    void markFailed(int index, int result);

}
