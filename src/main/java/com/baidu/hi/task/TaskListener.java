/*
 * Receives a loaded OATask, or an error string on failure.
 */
package com.baidu.hi.task;

import com.baidu.hi.task.models.OATask;

/**
 * 任务流监听器的基类。
 */
public interface TaskListener {

    void onTaskLoaded(OATask task);

    void onFailure(String errResult);
}
