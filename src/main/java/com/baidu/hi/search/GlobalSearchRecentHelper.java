/*
 * Does the recent-search database work for GlobalSearchRecentFragment on ThreadPoolManager threads
 * and hands the results back on the main thread. The load and clear methods share one shape: skip
 * if the fragment has no activity, query or change GlobalSearchDBUtil in a task, read the activity
 * again after the work, and only then run showItems through runOnUiThread. openTopic and openGroup
 * check in the background whether a record is still accessible. They then post to the fragment's
 * root view to open a chat or drop the record, and delete its row in the same task.
 */
package com.baidu.hi.search;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.activities.Chat;
import com.baidu.hi.activities.GroupAssistantActivity;
import com.baidu.hi.database.GlobalSearchDBUtil;
import com.baidu.hi.logic.GlobalSearchLogic;
import com.baidu.hi.search.entity.SearchRecord;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.ThreadPoolManager;

import java.util.Collections;
import java.util.List;

class GlobalSearchRecentHelper {
    /**
     * The helper's only state; every method reaches the activity, rootView and mRecyclerView
     * through it.
     */
    final GlobalSearchRecentFragment fragment;

    GlobalSearchRecentHelper(GlobalSearchRecentFragment fragment) {
        this.fragment = fragment;
    }

    void reloadEappItems() {
        // The early check avoids scheduling work for a detached fragment.
        if (fragment.getActivity() != null) {
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    GlobalSearchDBUtil globalSearchDBUtil = GlobalSearchDBUtil.getInstance();
                    // If the database helper is unavailable, nothing is shown and the current view
                    // stays as it was.
                    if (globalSearchDBUtil != null) {
                        final List<SearchRecord> eappRecords = globalSearchDBUtil.getEappRecent();
                        // Read again because the fragment may have detached during the query; in
                        // that case the results are dropped.
                        final Activity activity = fragment.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.showItems(eappRecords);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * The listener may be null. When it is set, it receives records.size() right after showItems
     * on the main thread, so three records give onDataLoaded(3).
     */
    void loadRecentItems(@Nullable final DataLoadedListener listener) {
        if (fragment.getActivity() != null) {
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    GlobalSearchDBUtil globalSearchDBUtil = GlobalSearchDBUtil.getInstance();
                    if (globalSearchDBUtil != null) {
                        final List<SearchRecord> records = globalSearchDBUtil.getRecentSearches();
                        final Activity activity = fragment.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.showItems(records);
                                    if (listener != null) {
                                        listener.onDataLoaded(records.size());
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Wipes the stored history with clear(), then shows an empty list directly instead of
     * reloading from the database.
     */
    public void clearAll() {
        if (fragment.getActivity() != null) {
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    GlobalSearchDBUtil globalSearchDBUtil = GlobalSearchDBUtil.getInstance();
                    if (globalSearchDBUtil != null) {
                        globalSearchDBUtil.clear();
                        final Activity activity = fragment.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.showItems(Collections.<SearchRecord>emptyList());
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Deletes only the eapp history; other recent records stay in the database, though the view is
     * set to empty.
     */
    void clearEappItems() {
        if (fragment.getActivity() != null) {
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    GlobalSearchDBUtil globalSearchDBUtil = GlobalSearchDBUtil.getInstance();
                    if (globalSearchDBUtil != null) {
                        globalSearchDBUtil.deleteEappHistory();
                        final Activity activity = fragment.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.showItems(Collections.<SearchRecord>emptyList());
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Access is checked with hasCurrentUserRecord on a pool thread. The result is then posted to
     * rootView, so the UI branch runs on the main thread.
     */
    void openTopic(final SearchRecord record) {
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                final boolean accessible = GlobalSearchLogic.getInstance().hasCurrentUserRecord(record);
                fragment.rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (accessible) {
                            long userImid = Long.parseLong(GlobalSearchLogic
                                    .getValueOrEmpty(record.getExtras(), "_id"));
                            ActivityNavigator.startActivityWithLongAndIntExtras(fragment.getActivity(), Chat.class,
                                    "chatUserImid", userImid,
                                    "chat_intent_type", 6);
                            StatEventReportUtil.reportGlobalSearchTopic();
                        } else {
                            // Removes the record from the adapter, scrolls the list by one pixel
                            // and shows a toast.
                            fragment.addItem(record);
                            fragment.mRecyclerView.scrollBy(1, 0);
                            Toast.makeText(fragment.getActivity(), R.string.search_not_access_topic, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // The row is deleted in the background task after the post, so the delete and the
                // main-thread update are not ordered with each other.
                if (!accessible) {
                    GlobalSearchDBUtil globalSearchDBUtil = GlobalSearchDBUtil.getInstance();
                    if (globalSearchDBUtil != null) {
                        globalSearchDBUtil.deleteById(record.getId());
                    }
                }
            }
        });
    }

    /**
     * Follows the same flow as openTopic, but checks access with hasSearchRecord and schedules
     * through addTask.
     */
    void openGroup(final SearchRecord record) {
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                final boolean accessible = GlobalSearchLogic.getInstance().hasSearchRecord(record);
                fragment.rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (accessible) {
                            long userImid = Long.parseLong(GlobalSearchLogic
                                    .getValueOrEmpty(record.getExtras(), "_id"));
                            // An id of 1001 opens GroupAssistantActivity, started only while
                            // attached; any other id opens a chat with intent type 2.
                            if (userImid == 1001L) {
                                Activity activity = fragment.getActivity();
                                if (activity != null) {
                                    activity.startActivity(new Intent(fragment.getContext(), GroupAssistantActivity.class));
                                }
                            } else {
                                ActivityNavigator.startActivityWithLongAndIntExtras(fragment.getActivity(), Chat.class,
                                        "chatUserImid", userImid, "chat_intent_type", 2);
                            }
                            StatEventReportUtil.reportGlobalSearchGroup();
                        } else {
                            fragment.addItem(record);
                            fragment.mRecyclerView.scrollBy(1, 0);
                            Toast.makeText(fragment.getActivity(), R.string.search_not_access_group, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                if (!accessible) {
                    GlobalSearchDBUtil globalSearchDBUtil = GlobalSearchDBUtil.getInstance();
                    if (globalSearchDBUtil != null) {
                        globalSearchDBUtil.deleteById(record.getId());
                    }
                }
            }
        });
    }

    /**
     * Called once per load on the main thread with the number of records just shown.
     */
    interface DataLoadedListener {
        public void onDataLoaded(int dataNum);
    }
}
