/*
 * Base presenter holding its required TaskView, which the constructor rejects with
 * NullPointerException when null, and the instance returned by OATaskLogic.getInstance().
 */
package com.baidu.hi.task;

import com.baidu.hi.task.logics.OATaskLogic;

/**
 * 任务流Presenter的基类。
 * @param <T> {@link TaskView} 任务流View的接口。
 */
public abstract class TaskPresenter<T extends TaskView> {

    private T taskView;

    private OATaskLogic taskLogic;

    /**
     * 任务流基类的构建方法。
     */
    protected TaskPresenter(final T taskView) {
        if (taskView == null) {
            throw new NullPointerException("TaskView can not be null.");
        }
        this.taskView = taskView;
        this.taskLogic = OATaskLogic.getInstance();
    }

}
