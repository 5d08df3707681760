/*
 * 任务数据更新监听. Reports a subject, a success flag and a description.
 */
package com.baidu.hi.task.presenter;

import com.baidu.hi.task.TaskMarker;

/**.
 * 任务数据更新监听
 */
public interface TaskUpdateListener extends TaskMarker {

    void onUpdateResult(String subject, boolean result, String desc);
}
