/*
 * Batches list-refresh requests so a list reloads its data at most once per burst and holds back
 * results while the list is scrolling. Public request methods funnel into the synchronized
 * scheduleLoad, which defers, debounces through two Timer tasks, or starts a DataQueryTask at
 * once. The short task fires 300 ms after the latest request and is pushed back by each new one;
 * the cap task fires 1500 ms after the first request of a burst. Whichever fires first with work
 * pending clears both pending flags and runs the listener's loadListData on the AsyncTask pool,
 * and the result is applied on the main thread unless scrolling has begun, in which case it waits
 * for setScrolling(false).
 */
package com.baidu.hi.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.baidu.hi.listener.UpdateListDataListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 刷新列表时使用
 * @param <T>
 */
public abstract class ListUpdateHelper<T> {

    private static final String TAG = "ListUpdateHelper";

    // 当前是否正在滚动 以及滚动结束时是否需要更新
    final AtomicBoolean scrolling = new AtomicBoolean(false);
    /**
     * scrolling tracks the scroll state; scrollingNeedUpdate is set when a request arrived or a
     * result was dropped during scrolling and that work needed a database query, and setScrolling
     * consumes it on the switch to idle.
     */
    final AtomicBoolean scrollingNeedUpdate = new AtomicBoolean(false);

    // 当前是否有待定任务
    final AtomicBoolean minPending = new AtomicBoolean(false);
    /**
     * minPending is true from the first delayed request until a timer task runs the load;
     * maxPending marks that the 1500 ms cap task is armed for the current burst, so later requests
     * in that burst do not reschedule it.
     */
    final AtomicBoolean maxPending = new AtomicBoolean(false);

    /**
     * May be null; every use below checks it first.
     */
    final UpdateListDataListener<T> listener;

    // 最短与最长延迟时间(毫秒)
    private final int minDelay;
    private final int maxDelay;

    /**
     * loadTask is the last immediate load, used to tell whether one is still in flight; minTask
     * and maxTask are the currently armed timer tasks, and a DelayedLoadTask that is no longer one
     * of them does nothing when it runs.
     */
    private DataQueryTask loadTask;
    private DelayedLoadTask minTask;
    private DelayedLoadTask maxTask;
    /**
     * Created lazily by scheduleLoad and discarded by cancelTimer; the next delayed request
     * creates a fresh one.
     */
    private Timer timer;

    protected ListUpdateHelper(final UpdateListDataListener<T> listener) {
        this.listener = listener;
        // Fixed delays in milliseconds: 300 for the debounce window, 1500 for the longest wait
        // within a burst.
        this.minDelay = 300;
        this.maxDelay = 1500;
    }

    /**
     * 设置页面滚动状态
     *
     * @param isScrolling
     */
    public void setScrolling(final boolean isScrolling) {
        // compareAndSet only succeeds on an actual change, so repeated calls with the same value
        // do nothing. Going idle either replays a deferred data reload or, if none was needed,
        // asks for a delayed redraw without a query.
        if (scrolling.compareAndSet(!isScrolling, isScrolling)) {
            if (isScrolling) {
                LogUtil.I(TAG, "SET SCROLLING");
            } else if (scrollingNeedUpdate.compareAndSet(true, false)) {
                LogUtil.I(TAG, "SET IDLE | need update");
                requestUpdate();
            } else {
                LogUtil.I(TAG, "SET IDLE | need refresh");
                refreshListView();
            }
        }
    }

    /**
     * 外部刷新列表时使用的接口
     */
    public void requestUpdate() {
        // Delayed load with a database query, passing 0 to loadListData.
        scheduleLoad(true, true, false, 0);
    }


    public void refreshListView() {
        // Delayed redraw only: no query, and publishResult just calls notifyDataChanged.
        scheduleLoad(true, false, false, 0);
    }

    public void requestUpdateFromIndex() {
        // Same as requestUpdate but passes 1 to loadListData.
        scheduleLoad(true, true, false, 1);
    }

    /**
     * 立刻刷新列表
     */
    public void requestImmediateUpdate() {
        // Skips the debounce and the scrolling check and starts a query task at once; its result
        // is still held back if scrolling when it finishes.
        scheduleLoad(false, true, false, 0);
    }

    /**
     * @param byDelay       是否有延迟
     * @param needSearchDb  是否需要做数据库查询
     * @param forceLoadDate 在当前线程立即加载数据库数据并刷新
     * @param fromIndex     查询条件
     */
    private synchronized void scheduleLoad(final boolean byDelay, final boolean needSearchDb,
                              final boolean forceLoadDate, int fromIndex) {
        // The timestamp-based tag is carried into the tasks this call creates so their log lines
        // can be matched to this request.
        final long timestamp = System.currentTimeMillis();
        final String tag = TAG + timestamp;

        boolean loadItemDelay = byDelay;
        if (byDelay) {
            // 如果是延迟加载并且现在正在滑动 直接打回新延迟加载
            if (scrolling.get()) {
                // Only upgrades the deferred flag to true, so a redraw-only request while
                // scrolling leaves an earlier pending reload in place. Nothing is scheduled;
                // setScrolling(false) replays it.
                scrollingNeedUpdate.compareAndSet(false, needSearchDb);
                LogUtil.I(tag, "SCROLLING | do not refresh right now");
                return;
            }

            // 当前列表为空且没有进行中的加载任务时 不做延迟直接加载
            if (listener != null
                    && listener.isListDataEmpty()
                    && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                LogUtil.I(tag, "Can not delayLoad | listData is empty | needUpdate:" + needSearchDb);
                // An empty list with no load in flight gets its data immediately instead of
                // waiting out the 300 ms debounce; while a load is still running the delay is
                // kept.
                loadItemDelay = false;
            }
        }

        if (loadItemDelay) {
            boolean needRefresh = needSearchDb;

            // If a short task is already pending, its needRefresh is merged in, so a redraw-only
            // request never downgrades a pending reload. Example: requestUpdate at 0 ms then
            // refreshListView at 200 ms gives a new short task at 500 ms that still queries.
            if (minPending.getAndSet(true) && minTask != null) {
                needRefresh = needSearchDb || minTask.getNeedRefresh();
            }

            LogUtil.I(tag, "Start delayLoad | needUpdate:" + needRefresh);

            // Cancelling and purging the old short task before scheduling the new one is what
            // pushes the 300 ms window back on each request.
            if (timer != null) {
                if (minTask != null) {
                    minTask.cancel();
                }
                timer.purge();
            } else {
                timer = new Timer(true);
            }

            minTask = new DelayedLoadTask(true, needRefresh, timestamp, fromIndex);
            timer.schedule(minTask, minDelay);

            // Limit max delay
            if (maxPending.compareAndSet(false, true)) {
                // The cap task is armed once per burst: a leftover cap task from an earlier burst
                // is cancelled and a fresh one fires 1500 ms from now. Example: requests every 200
                // ms keep moving the short task, but the cap task still loads at 1500 ms.
                if (maxTask != null) {
                    maxTask.cancel();
                }

                maxTask = new DelayedLoadTask(false, needRefresh, timestamp, fromIndex);
                timer.schedule(maxTask, maxDelay);
            } else if (maxTask != null) {
                // Within a burst the cap task stays on its schedule and only its needRefresh is
                // widened.
                maxTask.setNeedRefresh(needRefresh || maxTask.getNeedRefresh());
            }
        } else if (forceLoadDate) {
            // Runs loadListData and the update on the calling thread while holding this object's
            // lock, with no scrolling check.
            LogUtil.I(tag, "Start forced load | do refresh right now");
            if (listener != null) {
                LogUtil.I(tag, "Do need to search db");
                List<T> adapter = listener.loadListData(fromIndex);
                LogUtil.I(tag, "Adapter" + (adapter == null ? 0 : adapter.size()));
                listener.updateListData(adapter);
                listener.notifyDataChanged();
            }
        } else {
            LogUtil.I(tag, "Start immediate load | do refresh right now");
            // Recorded in loadTask so the empty-list shortcut above can see whether this load is
            // still running.
            loadTask = new DataQueryTask(needSearchDb, timestamp, fromIndex);
            if (loadTask.getStatus() != AsyncTask.Status.RUNNING) {
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Stops the timer thread and drops its scheduled tasks; a later delayed request creates a new
     * timer.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 延迟任务
     */
    private class DelayedLoadTask extends TimerTask {
        /**
         * isMinTask selects which field, minTask or maxTask, this task must still match when it
         * runs; needRefresh stays mutable because scheduleLoad widens it on the armed cap task;
         * position is passed through to loadListData.
         */
        private final boolean isMinTask;
        private boolean needRefresh;
        private final long timestamp;
        private final String tag;
        private final int position;


        DelayedLoadTask(boolean isMinTask, boolean needRefresh, long timestamp,int position) {
            this.isMinTask = isMinTask;
            this.needRefresh = needRefresh;
            this.timestamp = timestamp;
            this.tag = TAG + timestamp;
            this.position = position;
        }
        @Override
        public void run() {
            synchronized (ListUpdateHelper.this) {
                // Locks the helper so this cannot interleave with scheduleLoad; a task that has
                // since been replaced returns here, so only the current short or cap task may
                // load.
                if (this != (isMinTask ? minTask : maxTask)) {
                    return;
                }
                // Whichever of the two tasks runs first with work pending clears both flags and
                // starts the query; the other later finds both false and does nothing, unless a
                // new request has set them again.
                boolean needRunning = minPending.get() || maxPending.get();
                LogUtil.I(tag, (isMinTask ? "MinTask" : "MaxTask") + " is needRunning " + needRunning);
                if (needRunning) {
                    minPending.set(false);
                    maxPending.set(false);

                    DataQueryTask queryTask = new DataQueryTask(needRefresh, timestamp, position);
                    if (queryTask.getStatus() != AsyncTask.Status.RUNNING) {
                        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }

        boolean getNeedRefresh() {
            return needRefresh;
        }

        void setNeedRefresh(boolean needRefresh) {
            this.needRefresh = needRefresh;
        }
    }

    //后台查询数据 完成后刷新列表
    @SuppressLint("StaticFieldLeak")
    private class DataQueryTask extends AsyncTask<String, Void, List<T>> {

        private boolean needSearchDb;
        private final int position;

        DataQueryTask(boolean needSearchDb, long timestamp, int position) {
            this.tag = TAG + timestamp;
            this.needSearchDb = needSearchDb;
            this.position = position;
        }

        @Override
        protected List<T> doInBackground(String... id) {
            // Runs on a background pool thread, so the listener's loadListData is called off the
            // main thread.
            return queryData(id);
        }

        @Override
        protected void onPostExecute(List<T> adapter) {
            // onPostExecute runs on the main thread, so the listener's update and notify calls
            // happen there.
            publishResult(adapter);
        }

        protected List<T> queryData(String... id) {
            List<T> tempList = null;
            // A redraw-only task returns null without touching the listener.
            if (needSearchDb) {
                LogUtil.I(tag, "Do need to search db");
                needSearchDb = true;
                if (listener != null) {
                    tempList = listener.loadListData(position);
                    LogUtil.I(tag, "Adapter" + (tempList == null ? 0 : tempList.size()));
                }
            } else {
                LogUtil.I(tag, "Do not need to search db");
            }
            return tempList;
        }

        protected void publishResult(List<T> adapter) {
            // Scrolling is checked again at delivery since it may have started after the load was
            // scheduled; in that case the loaded list is dropped and only the need to reload is
            // remembered.
            if (!scrolling.get()) {
                if (needSearchDb) {
                    LogUtil.I(tag, "Update finished");
                    if (listener != null) {
                        listener.updateListData(adapter);
                    }
                } else {
                    LogUtil.I(tag, "Refresh finished");
                }
                if (listener != null) {
                    listener.notifyDataChanged();
                }
            } else {
                scrollingNeedUpdate.compareAndSet(false, needSearchDb);
                LogUtil.I(tag, "SCROLLING - Did not refresh | scrollingNeedUpdate is " + scrollingNeedUpdate.get());
            }
        }

        private final String tag;
    }
}
