/*
 * Runs the task list screen. A presenter does the loading, syncing and task changes, and the
 * public on* methods here apply its results to the adapter and the title bar. The navigation-bar
 * menu changes the sort keys or the sort direction. Pull-to-refresh reloads local data and then
 * starts a sync. Row actions go to the presenter, and the create button opens the task editor. The
 * title is recounted on a pool thread after full reloads, creations and removals, then applied on
 * the UI thread.
 */
package com.baidu.hi.task.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.baidu.hi.R;
import com.baidu.hi.database.OATaskDB;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.task.TaskBaseActivity;
import com.baidu.hi.task.models.OATask;
import com.baidu.hi.task.presenter.TaskListPresenter;
import com.baidu.hi.task.views.v2.TaskDetailActivity;
import com.baidu.hi.task.views.v2.TaskEditActivity;
import com.baidu.hi.task.views.v2.TaskListAdapter;
import com.baidu.hi.task.views.v2.DividerDecoration;
import com.baidu.hi.task.views.v2.config.TaskConfigFactory;
import com.baidu.hi.task.views.v2.config.TaskSortConfig;
import com.baidu.hi.task.views.widget.PullView;
import com.baidu.hi.task.logics.OATaskLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.widget.NaviBar;
import com.baidu.hi.widget.list.RecyclerRefreshLayout;
import com.baidu.hi.widget.list.recyler.ExtendRecyclerView;
import com.baidu.hi.widget.list.util.DensityUtil;

import java.util.List;

public class TaskListActivity extends TaskBaseActivity {

    /**
     * Handles loading, syncing and every task change; results come back through the public
     * callbacks below, which only touch the adapter and the title.
     */
    TaskListPresenter mPresenter;
    private TaskListAdapter mAdapter;
    private ExtendRecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate because initHandler returns this presenter's handler, so
        // the presenter must already exist whenever that hook is called.
        mPresenter = new TaskListPresenter(this, getApplicationContext());
        super.onCreate(savedInstanceState);
        OATaskLogic.reportTodoEvent(3, -1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_task;
    }

    NaviBar mNaviBar;

    @Override
    protected void initView(Context context) {
        mNaviBar = (NaviBar) findViewById(R.id.navibar_layout);
        mNaviBar.setTitle(getString(R.string.task_list_title));
        mNaviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] stringArray;
                // Which string array labels the menu depends on the current sort direction; its
                // entries must stay in the order the switch below expects, since only the position
                // is acted on.
                if (TaskConfigFactory.getInstance().isAscending()) {
                    stringArray = getResources().getStringArray(R.array.menu_todo);
                } else {
                    stringArray = getResources().getStringArray(R.array.menu_todo_1);
                }
                DialogLogic.getInstance().showListDialog(TaskListActivity.this, getString(R.string.setting), stringArray, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View viewClick, int position, long id) {
                        switch (position) {
                            // Positions 0 to 2 replace the sort keys and reload from the local
                            // store; position 3 only flips the direction and broadcasts a UI
                            // event, with no reload here.
                            case 0:
                                TaskConfigFactory.getInstance().setSortItems(TaskSortConfig.startTimeSortItems());
                                mPresenter.loadLocalTasks();
                                break;
                            case 1:
                                TaskConfigFactory.getInstance().setSortItems(TaskSortConfig.remindTimeSortItems());
                                mPresenter.loadLocalTasks();
                                break;
                            case 2:
                                TaskConfigFactory.getInstance().setSortItems(TaskSortConfig.endTimeSortItems());
                                mPresenter.loadLocalTasks();
                                break;
                            case 3:
                                TaskConfigFactory.getInstance().toggleSortOrder();
                                UIEvent.getInstance().send(524297);
                                break;
                        }

                    }
                });
            }
        });
        RecyclerRefreshLayout refreshLayout = (RecyclerRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setRefreshStyle(RecyclerRefreshLayout.RefreshStyle.PINNED);
        // 7 dp converted to pixels for the device density sets the starting offset of the pinned
        // pull indicator.
        refreshLayout.setRefreshInitialOffset(DensityUtil.dpToPx(getApplicationContext(), 7.0F));
        PullView pullView = new PullView(getApplicationContext());
        refreshLayout.setRefreshView(pullView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshLayout.setNestedScrollingEnabled(true);

        recyclerView = (ExtendRecyclerView) findViewById(R.id.recycler_view);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        defaultItemAnimator.setAddDuration(300);
        defaultItemAnimator.setRemoveDuration(300);
        recyclerView.setItemAnimator(defaultItemAnimator);

        recyclerView.addItemDecoration(new DividerDecoration(getApplicationContext()));
        // A pull first redraws from local data and then starts a sync; load-more is empty, so the
        // list is never paged.
        recyclerView.setListener(new ExtendRecyclerView.LoadListener() {
            @Override
            public void onRefreshRequested() {
                mPresenter.loadLocalTasks();
                mPresenter.sync();
            }

            @Override
            public void onLoadMoreRequested() {
            }
        });

        // Row actions are forwarded to the presenter, except onTaskClick, which only logs.
        mAdapter = new TaskListAdapter(new TaskListAdapter.TaskActionListener() {
            @Override
            public void onItemClick(OATask task) {
                // Opening details needs a connection; offline taps show a toast and open nothing.
                if (!NetworkUtil.isNetworkStateConnected()) {
                    CommonUtils.showToast(R.string.alert_network_error);
                } else {
                    final Intent intent = TaskDetailActivity.buildIntent(TaskListActivity.this.getApplicationContext(), task);
                    startActivity(intent);
                }
            }

            @Override
            public void onTaskClick(OATask task) {
                LogUtil.d("TaskPresenterImpl", "OnItemClick:" + task.toString());
            }

            @Override
            public void onMoreToggled(boolean open) {
                LogUtil.d("TaskPresenterImpl", "OnItemMoreClick open:" + open);
                // The open state of the more toggle chooses whether the presenter expands or
                // collapses the finished tasks.
                if (open) {
                    mPresenter.expandFinishedTasks();
                } else {
                    mPresenter.collapseFinishedTasks();
                }
            }

            @Override
            public void onTaskChecked(OATask task) {
                LogUtil.d("TaskPresenterImpl", "OnItemTaskFinished:");
                mPresenter.changeTaskStatus(task);
            }

            @Override
            public void onRestoreTask(OATask task) {
                mPresenter.saveTask(task);
            }

            @Override
            public void onDelete(OATask task, int position) {
                LogUtil.d("TaskPresenterImpl", "onItemTaskDelete:" + position);
                mPresenter.deleteTask(task);
            }
        }, getApplicationContext());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setRecyclerRefreshLayout(refreshLayout);

        findViewById(R.id.action_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = TaskEditActivity.buildIntent(TaskListActivity.this.getApplicationContext(), 0L, 0, 3);
                orignalStartActivityWithoutBackground(intent);
            }
        });
    }


    @Override
    protected void initParam(Context context) {
    }

    @Override
    protected Handler initHandler() {
        return mPresenter.getHandler();
    }

    @Override
    protected void initListener(Context context) {
    }

    /**
     * The database count runs on the pool thread so the UI thread never waits on it; only the
     * title change is posted back. With 5 active tasks the title is task_current_title formatted
     * with 5, and with 0 it falls back to the plain list title.
     */
    public void onUpdateTitle() {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                final int count = OATaskDB.getInstance().countActiveTasks();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (count > 0) {
                            String title = getString(R.string.task_current_title, count);
                            mNaviBar.setTitle(title);
                        } else {
                            String title = getString(R.string.task_list_title);
                            mNaviBar.setTitle(title);
                        }
                    }
                });
            }
        });
    }

    /**
     * Full replacement: clears any sync-error state, passes the whole list and the syncing flag to
     * the adapter, redraws everything and recounts the title.
     */
    @UiThread
    public void onDataOverride(List<OATask> tasks, boolean syncing) {
        mAdapter.setError(false);
        mAdapter.onDataOverride(tasks, syncing);
        mAdapter.notifyDataSetChanged();
        onUpdateTitle();
    }

    /**
     * Unlike onDataOverride, no full redraw or title recount happens here; any notification is
     * left to the adapter's updateTasks.
     */
    @UiThread
    public void onDataChange(List<OATask> tasks) {
        mAdapter.setError(false);

        mAdapter.updateTasks(tasks);
    }

    public void onExpandFinishedTask(List<OATask> finishedTasks) {
        mAdapter.setError(false);

        mAdapter.setFinishedTasks(finishedTasks);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The notify flag is passed on to the adapter, and the title is recounted either way.
     */
    public void onTaskRemove(@NonNull List<Long> taskLocalId, boolean notify) {

        mAdapter.removeTasks(taskLocalId, notify);
        onUpdateTitle();
    }

    public void runUiThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * Sets the adapter's error flag and redraws; each data callback above clears the flag again.
     */
    public void onSyncFailed() {
        mAdapter.setError(true);
        mAdapter.notifyDataSetChanged();
    }

    public void showToast(@StringRes int id) {
        CommonUtils.showToast(id);
    }

    public boolean isShowFinished() {
        return mAdapter.isShowFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown on every destroy of this screen.
        mPresenter.refreshLocalCache();
    }

    /**
     * New tasks go into the current section and the list scrolls to position 0 so the top is in
     * view; notify is always true here, unlike onAddCurrent.
     */
    public void onTaskCreate(OATask task) {
        int position = mAdapter.addCurrentTask(task);
        mAdapter.refreshAfterInsert(position, true);
        recyclerView.scrollToPosition(0);
        onUpdateTitle();
    }

    public void onUpdateMoreButton(boolean notify) {
        mAdapter.onUpdateMoreButton(notify);
    }

    public void onAddFinish(OATask task, boolean notify) {
        // The adapter returns the insertion index, which is passed to refreshAfterInsert together
        // with the caller's notify flag.
        int position = mAdapter.addFinishedTask(task);
        mAdapter.refreshAfterInsert(position, notify);
    }

    public void onAddCurrent(OATask task, boolean notify) {
        int position = mAdapter.addCurrentTask(task);
        mAdapter.refreshAfterInsert(position, notify);
    }

}
