/*
 * 任务详情. Drives the task detail screen: it sends edited task fields through OATaskLogic and shows
 * refreshed task data in the activity. DetailHandler holds the activity and presenter only weakly,
 * so a message that arrives after either has been collected is dropped. For message code 524291 it
 * hands the task list to handleFinishResult, which refreshes the activity with the first task on
 * the UI thread. updateTask copies changed fields onto the existing task and resends it, while
 * sendEditedTask goes through TaskPresenter.sendTask with times in seconds.
 */
package com.baidu.hi.task.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.views.v2.TaskDetailActivity;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.NetworkUtil;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 任务详情
 *
 */
public class TaskDetailPresenter extends TaskPresenter {

    final TaskDetailActivity activity;
    private final DetailHandler handler;

    public TaskDetailPresenter(TaskDetailActivity activity1, Context context) {
        activity = activity1;
        // The handler is built once here and exposed by getHandler, so it lives as long as the
        // presenter.
        handler = new DetailHandler(activity1, this);
    }

    public Handler getHandler() {
        return handler;
    }

    private static class DetailHandler extends Handler {

        final WeakReference<TaskDetailPresenter> presenter;
        private final WeakReference<TaskDetailActivity> activityRef;

        DetailHandler(TaskDetailActivity activity, TaskDetailPresenter p) {
            presenter = new WeakReference<>(p);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskDetailActivity activity = activityRef.get();
            TaskDetailPresenter presenter1 = presenter.get();
            if (activity == null || presenter1 == null) {
                return;
            }

            switch (msg.what) {
                case 524291:
                    // The message object must be a List<OATask>, because the cast is unchecked.
                    // This call always passes true, so the activity-refresh branch is the one
                    // taken.
                    presenter1.handleFinishResult((List<OATask>) msg.obj, true, null);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    void handleFinishResult(final List<OATask> tasks, final boolean result, final String message) {
        // An empty list does nothing. Only the first task is used to refresh the activity.
        if (tasks.size() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result) {
                        activity.onRefreshTasks(tasks.get(0));
                    } else if (message != null && message.length() > 0) {
                        Toast.makeText(activity.getApplicationContext(), message,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.task_finish_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public void updateTask(TaskDetailActivity.ChangeableTask changeable, OATask oldTask) {
        // When offline, the method returns before clearing the changed flag, so a later call can
        // still send the edits.
        if (!NetworkUtil.isNetworkStateConnected()) {
            CommonUtils.showToast(R.string.alert_network_error);
            return;
        }
        if (changeable.isChanged()) {
            // The flag is cleared before sending, so calling again without new edits sends
            // nothing.
            changeable.setChanged(false);
            oldTask.taskId = changeable.getTaskId();
            oldTask.title = changeable.getTitle();
            oldTask.description = changeable.getDescription();
            oldTask.endTime = changeable.getEndTime();
            oldTask.remindTime = changeable.getRemindTime();
            // oldTask is changed in place, so the caller's object already holds the edited fields.
            OATaskLogic.getInstance().createTaskWithMessage(oldTask);
        }
    }

    /**
     * The detail screen ignores finish, delete and resume results, and also data changes from the
     * base class.
     */
    @Override
    void onTasksChanged(@Nullable List<Long> tasks, boolean result, @Nullable String message, String action) {

    }

    @Override
    void onDataChange(List<OATask> tasks, boolean result, Object obj) {

    }

    public void sendEditedTask(TaskDetailActivity.ChangeableTask changeable, int direct) {
        if (changeable.isChanged()) {
            changeable.setChanged(false);
            // Millisecond times are divided by 1000 before sending. For example, 90000 ms is sent
            // as 90.
            sendTask(changeable.getTaskId(), changeable.getTitle(), changeable.getDescription(),
                    changeable.getContacts(), changeable.getExtraContacts(), changeable.getEndTime() / 1000,
                    changeable.getRemindTime() / 1000, direct);
        }
    }
}
