/*
 * 任务列表主页presenter. It loads tasks through OATaskLogic, shows or hides finished tasks, syncs the
 * to-do list, and turns finish, resume and delete results into list updates. Results from
 * callbacks reach the activity through runUiThread. ListHandler forwards messages while holding
 * the activity and presenter only weakly. sync reloads local and finished tasks only when the
 * server reports changed ids. onTasksChanged receives results from the base class's shared
 * listener. It removes the task, updates the more button, and for finish or resume adds the task
 * to the matching section.
 */
package com.baidu.hi.task.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import com.baidu.hi.R;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.views.TaskListActivity;
import com.baidu.hi.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**.
 * 任务列表主页presenter
 */
public class TaskListPresenter extends TaskPresenter {

    final TaskListActivity activity;
    private final ListHandler handler;

    public TaskListPresenter(TaskListActivity activity1, Context context) {
        activity = activity1;
        handler = new ListHandler(activity1, this);
    }

    /**
     * 加载数据库中的任务
     */
    public void loadLocalTasks() {
        // The start time is captured only to log how long loading took.
        final long startTime = System.currentTimeMillis();
        OATaskLogic.getInstance().loadSortedTasks(new OATaskLogic.TaskListCallback() {
            @Override
            public void onTasksLoaded(List<OATask> result) {
                // The results are copied into a new list that the UI runnable owns. An empty
                // result becomes an empty list that still reaches onDataOverride.
                final ArrayList<OATask> localTasks = new ArrayList<>();
                if (result.size() != 0) {
                    localTasks.addAll(result);
                }
                // hasTaskDb is read on the callback's thread before posting, and the UI runnable
                // uses that captured value.
                final boolean hasTaskDb = OATaskLogic.getInstance().hasTaskDb();
                activity.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("TaskPresenterImpl", "loadLocalCurrentTaskAndSync pass:" + (System.currentTimeMillis() - startTime));
                        activity.onDataOverride(localTasks, hasTaskDb);
                    }
                });
            }
        });
    }

    public void expandFinishedTasks() {
        // Nothing is loaded while the finished section is hidden.
        if (!activity.isShowFinished()) {
            return;
        }

        final long startTime = System.currentTimeMillis();
        OATaskLogic.getInstance().loadCachedTasks(new OATaskLogic.TaskListCallback() {
            @Override
            public void onTasksLoaded(final List<OATask> finishedTasks) {
                activity.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("TaskPresenterImpl", "expandFinishedTask pass:" + (System.currentTimeMillis() - startTime));
                        activity.onExpandFinishedTask(finishedTasks);
                    }
                });
            }
        });
    }

    public void collapseFinishedTasks() {
        // Collapsing reuses the expand callback with an empty list.
        final List<OATask> finishedTasks = new ArrayList<>();
        activity.onExpandFinishedTask(finishedTasks);
    }

    public void refreshLocalCache() {
        OATaskLogic.getInstance().refreshCountCache();
    }

    public void sync() {
        OATaskLogic.getInstance().syncTodoList(new OATaskLogic.TaskSyncCallback() {
            @Override
            public void onSyncFinished(final List<Long> changeIds) {
                LogUtil.d("TaskPresenterImpl", "sync success: new data:" + changeIds.size());
                // An empty change list means no reload and no UI update. A non-empty one reloads
                // current tasks and, when they are shown, finished tasks.
                if (changeIds.size() > 0) {
                    loadLocalTasks();
                    expandFinishedTasks();
                }
            }

            @Override
            public void onSyncFailed() {
                LogUtil.d("TaskPresenterImpl", "sync failed");
                // Of all the sync outcomes, only failure reaches the activity directly.
                activity.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onSyncFailed();
                    }
                });
            }
        });
    }

    public Handler getHandler() {
        return handler;
    }

    private static class ListHandler extends Handler {

        final WeakReference<TaskListPresenter> presenter;
        private final WeakReference<TaskListActivity> activityRef;

        ListHandler(TaskListActivity activity, TaskListPresenter p) {
            presenter = new WeakReference<>(p);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskListActivity activity = activityRef.get();
            TaskListPresenter ref = presenter.get();
            if (activity == null || ref == null) {
                return;
            }

            switch (msg.what) {
                case 12400:
                    // Message code 12400 must carry a single OATask, which is passed to the
                    // activity as a created task.
                    ref.notifyTaskCreated((OATask) msg.obj);
                    break;
                case 524291:
                    // Message code 524291 must carry a List<OATask>, which is forwarded with
                    // result true.
                    ref.onDataChange((List<OATask>) msg.obj, true, null);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    @Override
    void onTasksChanged(@Nullable final List<Long> tasks, boolean result, @Nullable String message, final String action) {
        // Only a single-id result is handled. A null list, an empty list or a multi-id result
        // returns with no UI change.
        if (tasks == null || tasks.size() != 1) {
            return;
        }

        activity.runUiThread(new Runnable() {
            @Override
            public void run() {
                // The second argument is true when the finished section is hidden or the action is
                // delete. For example, finishing a task while finished tasks are shown passes
                // false.
                activity.onTaskRemove(tasks, !activity.isShowFinished() || "delete".equals(action));
            }
        });

        final boolean hasTaskDb = OATaskLogic.getInstance().hasTaskDb();
        activity.runUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onUpdateMoreButton(hasTaskDb);
            }
        });

        // A delete only removes the task. A finish or resume also looks the task up locally to add
        // it back.
        if (!"delete".equals(action)) {
            // The id is looked up as a local id. A null lookup means nothing is re-added.
            final OATask localTask = OATaskLogic.getInstance().getTaskByLocalId(tasks.get(0));
            if (localTask != null) {
                activity.runUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("finish".equals(action)) {
                            // isShowFinished is read when the runnable runs, not when the result
                            // arrived.
                            activity.onAddFinish(localTask, !activity.isShowFinished());
                        }

                        if ("resume".equals(action)) {
                            activity.onAddCurrent(localTask, !activity.isShowFinished());
                        }
                    }
                });
            }
        }
    }

    void notifyTaskCreated(OATask task) {
        activity.onTaskCreate(task);
    }

    @Override
    public void deleteTask(OATask task) {
        // Status -1 marks a task that is still sending, as set by TaskCreateHelper.buildTask. It
        // shows a toast instead of being archived.
        if (task.status == -1) {
            activity.showToast(R.string.task_status_sending_error);
        } else {
            super.deleteTask(task);
        }
    }

    @Override
    public void changeTaskStatus(OATask task) {
        super.changeTaskStatus(task);
    }

    @Override
    void onDataChange(final List<OATask> tasks, boolean result, Object obj) {
        // An empty list posts nothing to the activity.
        if (tasks.size() > 0) {
            activity.runUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onDataChange(tasks);
                }
            });
        }
    }

}
