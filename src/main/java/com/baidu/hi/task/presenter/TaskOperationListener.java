/*
 * 任务数据操作监听. Receives the results of task operations: a refreshed task list, or the ids touched by
 * finish, delete, delete-done or resume. Each result comes with a success flag and a description.
 */
package com.baidu.hi.task.presenter;

import com.baidu.hi.task.TaskMarker;
import com.baidu.hi.task.models.OATask;

import java.util.List;

/**.
 *  任务数据操作监听
 */
public interface TaskOperationListener extends TaskMarker {

    void refreshTasks(List<OATask> result, boolean success, String desc);

    void onFinish(List<Long> result, boolean success, String desc);

    void onDelete(List<Long> result, boolean success, String desc);

    void onDeleteDone(List<Long> result, boolean success, String desc);

    void onResume(List<Long> result, boolean success, String desc);
}
