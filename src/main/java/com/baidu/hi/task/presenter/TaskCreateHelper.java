/*
 * 统一处理任务新建. The edit screen's title, deadline, reminder time and contacts are built into an OATask
 * and handed to OATaskLogic. submitNewTask checks the title first, then calls sendNewTask, which
 * calls buildTask. buildTask always puts the current user, from buildCreatorSort, ahead of the
 * chosen contacts. The chat type then decides whether the task goes to createTaskWithMessage or to
 * createTask with a listener.
 */
package com.baidu.hi.task.presenter;

import com.baidu.hi.R;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.task.TaskListener;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.views.v2.TaskEditActivity;

import java.util.ArrayList;
import java.util.List;

/**.
 * 任务新建，统一处理
 *
 */
public class TaskCreateHelper {

    final TaskEditActivity activity;

    public TaskCreateHelper(TaskEditActivity activity1) {
        activity = activity1;
    }

    public void submitNewTask() {
        final String title = activity.getTaskTitle();
        // A null, empty or whitespace-only title shows a hint toast and nothing is sent.
        if (title == null || title.trim().length() == 0) {
            activity.showToast(R.string.no_title_hint);
            return;
        }

        // The chat type is fixed at 3 here. That value is neither 1 nor 2, so sendNewTask takes
        // the createTask path and this listener's toasts are shown.
        sendNewTask(title, activity.getDeadTime(), activity.getRemindTime(), activity.getFriends(), 3,
                new TaskListener() {
                    @Override
                    public void onTaskLoaded(OATask task) {
                        activity.showToast(R.string.group_create_success);
                    }

                    @Override
                    public void onFailure(String errorDesc) {
                        activity.showToast(R.string.alert_network_error_and_retry);
                    }
                });
    }

    /**
     * create a task
     */
    public static void sendNewTask(String title, long endTime, long remindTime,
                                   ArrayList<ContactsSelectSort> contacts, int direct, TaskListener l) {
        OATask task = buildTask(title, contacts, endTime, remindTime, direct);
        // Chat types 1 and 2 go to createTaskWithMessage, which takes no listener, so l is never
        // called on that path. Any other value goes to createTask with l.
        if (task.chatType == 1 || task.chatType == 2) {
            OATaskLogic.getInstance().createTaskWithMessage(task);
        } else {
            OATaskLogic.getInstance().createTask(task, l);
        }
    }

    private static OATask buildTask(String title, List<ContactsSelectSort> contacts, long endTime, long remindTime,
                                    int direct) {
        OATask task = new OATask();
        task.extraInt7 = 0;
        task.recipients = new ArrayList<>();
        task.title = title;
        task.description = "";
        // The creator is always the first recipient. Null or empty contacts leave the creator as
        // the only recipient.
        task.recipients.add(buildCreatorSort());
        if (contacts != null && contacts.size() > 0) {
            task.recipients.addAll(contacts);
        }
        task.endTime = endTime;
        task.remindTime = remindTime;
        task.creatorAccount = AccountUtil.getInstance().getNowUser().account;
        task.src = 1;
        task.target = 1;
        task.chatType = direct;
        task.chatTarget = 0L;
        task.cbdTarget = null;
        // The start time is in milliseconds, taken when the task is built.
        task.startTime = System.currentTimeMillis();
        // Status -1 marks a task that is still sending. TaskListPresenter.deleteTask refuses it,
        // and TaskPresenter.changeTaskStatus deletes it locally instead of finishing it.
        task.status = -1;
        return task;
    }

    public static ContactsSelectSort buildCreatorSort() {
        ContactsSelectSort sort = new ContactsSelectSort();
        sort.setBaiduId(AccountUtil.getInstance().getNowUser().account);
        sort.setFriendId(AccountUtil.getInstance().getImid());
        sort.setHeadMd5(AccountUtil.getInstance().getNowUser().head);
        return sort;
    }
}
