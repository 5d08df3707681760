/*
 * Base for the task presenters. Each shared operation first checks network state, shows a toast
 * and returns when offline, then calls OATaskLogic with one private TaskOperationListener. That
 * listener maps finish, delete, delete-done and resume results onto onTasksChanged. It tags each
 * with an action string, "finish", "delete" or "resume", that subclasses branch on. Refreshed task
 * lists are only logged. Subclasses supply onTasksChanged and onDataChange.
 */
package com.baidu.hi.task.presenter;

import android.support.annotation.Nullable;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class TaskPresenter {

    /**
     * One listener instance is passed to every OATaskLogic call, so every id-based result goes
     * through onTasksChanged.
     */
    private final TaskOperationListener listener = new TaskOperationListener() {
        @Override
        public void refreshTasks(List<OATask> result, boolean success, String desc) {
            // don't care
            LogUtil.d("TaskDataFinishedListener", "refreshTasks");
        }

        @Override
        public void onFinish(List<Long> result, boolean success, String desc) {
            onTasksChanged(result, success, desc, "finish");
        }

        @Override
        public void onDelete(List<Long> result, boolean success, String desc) {
            // Both delete callbacks pass the same action, so subclasses treat them the same way.
            TaskPresenter.this.onTasksChanged(result, success, desc,
                    "delete");
        }

        @Override
        public void onDeleteDone(List<Long> result, boolean success, String desc) {
            TaskPresenter.this.onTasksChanged(result, success, desc,
                    "delete");
        }

        @Override
        public void onResume(List<Long> result, boolean success, String desc) {
            onTasksChanged(result, success, desc, "resume");
        }
    };

    abstract void onTasksChanged(@Nullable List<Long> result, boolean success, @Nullable String desc, final String action);

    void deleteTask(OATask task) {
        if (!NetworkUtil.isNetworkStateConnected()) {
            CommonUtils.showToast(R.string.alert_network_error);
            return;
        }
        List<Long> localIds = new ArrayList<>();
        // The archive call takes a list, which here holds only this task's id.
        localIds.add(task.taskId);
        OATaskLogic.getInstance().archiveTaskList(localIds, listener);
    }

    /**. 改变任务状态
     *
     * @param task
     */
    void changeTaskStatus(OATask task) {
        if (!NetworkUtil.isNetworkStateConnected()) {
            CommonUtils.showToast(R.string.alert_network_error);
            return;
        }

        // task still sending
        if (task.status == -1) {
            // A task still sending (status -1) is deleted through OATaskLogic instead of being
            // finished or resumed.
            OATaskLogic.getInstance().deleteTask(task);
            return;
        }

        if (!NetworkUtil.isNetworkStateConnected()) {
            CommonUtils.showToast(R.string.alert_network_error);
            return;
        }

        // Status 4 resumes the task and any other status finishes it. For example, a task with
        // status 0 goes to finishTasks with a one-id list.
        if (task.status == 4) {
            List<Long> taskIds = new ArrayList<>();
            taskIds.add(task.taskId);
            OATaskLogic.getInstance().resumeTask(task, listener);
        } else {
            List<Long> taskIds = new ArrayList<>();
            taskIds.add(task.taskId);
            OATaskLogic.getInstance().finishTasks(taskIds, listener);
        }
    }

    /**. 保存任务
     *
     * @param task
     */
    public void saveTask(OATask task) {
        if (!NetworkUtil.isNetworkStateConnected()) {
            CommonUtils.showToast(R.string.alert_network_error);
            return;
        }

        OATaskLogic.getInstance().resumeTask(task, listener);
    }

    void sendTask(long taskId, String title, String description, List<ContactsSelectSort> contacts, List<ContactsSelectSort> extraContacts, long endTime, long remindTime,
                  int chatType) {
        if (!NetworkUtil.isNetworkStateConnected()) {
            CommonUtils.showToast(R.string.alert_network_error);
            return;
        }

        // A new OATask is built with empty recipients. The contact lists go to modifyTask as
        // separate arguments, and chatType is not set on the task.
        OATask task = new OATask();
        task.recipients = new ArrayList<>();
        task.title = title;
        task.description = description;
        task.creatorAccount = AccountUtil.getInstance().getNowUser().account;
        task.src = 1;
        task.endTime = endTime;
        task.remindTime = remindTime;
        task.taskId = taskId;
        task.target = 1;
        OATaskLogic.getInstance().modifyTask(task, contacts, extraContacts, chatType, listener);
    }

    public void loadTaskById(long taskId) {
        // Results come back through the shared listener.
        OATaskLogic.getInstance().loadTaskById(taskId, listener);
    }

    abstract void onDataChange(List<OATask> tasks, boolean result, Object obj);
}
