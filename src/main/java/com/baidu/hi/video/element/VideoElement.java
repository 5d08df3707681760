/*
 * Base for one step of a video upload or download sequence: it holds the step's index and
 * controller, and subclasses implement execute, postStart and cancel.
 */
package com.baidu.hi.video.element;

import com.baidu.hi.task2.TaskExecutor;

public abstract class VideoElement {

    /**
     * 自己的编号
     */
    private int mIndex;

    private final ElementController controller;

    VideoElement(int index, final ElementController controller) {
        this.mIndex = index;
        this.controller = controller;
    }

    int getIndex() {
        return mIndex;
    }

    ElementController getController() {
        return controller;
    }


    public abstract int execute(TaskExecutor taskExecutor);


    public abstract int postStart(TaskExecutor taskExecutor);


    public abstract void cancel();
}
