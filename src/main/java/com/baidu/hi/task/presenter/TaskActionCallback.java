/*
 * Callback contract for task actions. Each method reports an outcome as a task or a list of ids or
 * friends, together with a success flag. The update, finish and delete callbacks also carry a
 * description.
 */
package com.baidu.hi.task.presenter;

import com.baidu.hi.entity.Friend;
import com.baidu.hi.task.TaskMarker;
import com.baidu.hi.task.models.OATask;

import java.util.List;

public interface TaskActionCallback extends TaskMarker {

    void onTaskUpdated(OATask result, boolean success, String desc);

    void onFinished(List<Long> result, boolean success, String desc);

    void onDeleted(List<Long> result, boolean success, String desc);

    void onFinishRemoved(List<Friend> result, boolean success);

    void onFinishedTasksLoaded(List<Long> result, boolean success);

    void onFinishLoaded(List<Friend> result, boolean success);

    void onUnfinishedTasksLoaded(List<Long> result, boolean success);

}
