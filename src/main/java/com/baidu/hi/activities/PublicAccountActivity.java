/*
 * Shows the followed public accounts in an indexed list, and reloads them off the UI thread
 * whenever a handler message or a bus event asks for it. A reload runs refreshPublicListDatabg on
 * a pool thread, which fetches, groups and sorts the accounts, then publishes the new list and id
 * set under loadLock. onRefreshPublicListDataComplete then copies them into mListData on the UI
 * thread and either feeds the adapter or shows emptyView. The activity registers with the
 * application bus in onCreate and unregisters in onDestroy, so the two @Subscribe methods only
 * fire while it is alive. Tapping a row opens a chat for that account, and the forward button
 * opens AddPublicAccount.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.PublicAccountAdapter2;
import com.baidu.hi.bean.event.PostNotificationEvent;
import com.baidu.hi.common.NewFeatureFlags;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.event.GetAllPublicAccountEvent;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.NaviBar;
import com.squareup.otto.Subscribe;
import com.woozzu.android.widget.IndexableListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PublicAccountActivity extends BaseActivity {

    private static final String TAG = "PublicAccountActivity";
    /**
     * Built in initParam over mListData. It must exist before any refresh completes, because the
     * completion step calls it without a null check.
     */
    PublicAccountAdapter2 mDdapter;
    private NaviBar naviBar;
    IndexableListView mListView;
    View emptyView;

    /**
     * Touched only on the UI thread, and it is the list the click listener indexes into. It is
     * final and is cleared and refilled in place, never reassigned.
     */
    final List<PublicAccount> mListData = new ArrayList<>();
    /**
     * Written by the worker under loadLock and read by the completion step under the same lock.
     */
    Set<Long> newPublicAccountIds;
    /**
     * Guards the hand-off of loadedListData and newPublicAccountIds from the worker thread to the
     * UI thread.
     */
    private final Object loadLock = new Object();
    /**
     * Holds the latest list built by the worker. Each load swaps in a new list instead of editing
     * this one, so the UI thread always copies a finished list.
     */
    private List<PublicAccount> loadedListData = new ArrayList<>();
    /**
     * Returned from initHandler. ActivityHandler holds the activity only weakly, so pending
     * messages do not keep a finished activity in memory.
     */
    private final Handler handler = new ActivityHandler(this);

    private static class ActivityHandler extends Handler {
        private final WeakReference<PublicAccountActivity> activityRef;

        ActivityHandler(PublicAccountActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The activity may already have been collected, in which case the message is dropped.
            PublicAccountActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    void handleMessage(Message msg) {
        // The four listed codes all trigger the same reload. Any other code is ignored.
        switch (msg.what) {
            case 327681:
            case 327682:
            case 327683:
            case 327684:
                refreshPublicListData();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with unregisterBus in onDestroy. Without this call the @Subscribe handlers never
        // receive events.
        HiApplication.getInstance().registerBus(this);
    }

    /**
     * Runs on an AsyncTask worker thread. It builds a new list for mListData and returns its size,
     * which is 0 when the logic returns null or an empty list.
     */
    synchronized int refreshPublicListDatabg() {
        // A fresh list on each call, so the UI thread never sees a list that is still being
        // filled.
        List<PublicAccount> loadedList = new ArrayList<>();
        Set<Long> newPublicAccountIds = NewFeatureFlags.loadIdSet(1000004L);
        // Resets the value stored under this key to empty once the id set has been loaded.
        PreferenceUtil.putNotificationString("new_public_account_list", "");

        List<PublicAccount> publicAccount = PublicAccountLogic.getInstance().getFollowedAccounts();
        publicAccount = PublicAccountLogic.getInstance().groupAndSortAccounts(publicAccount, newPublicAccountIds);

        int size = 0;

        // If the logic returns null, size stays 0 and the list stays empty, which the completion
        // step shows as emptyView.
        if (publicAccount != null) {
            size = publicAccount.size();
        }
        if (size > 0) {
            loadedList.addAll(publicAccount);
        }
        // The local set shadows the field. It is published together with the built list, so the
        // completion step hands the adapter a matching list and id set.
        synchronized (loadLock) {
            this.loadedListData = loadedList;
            this.newPublicAccountIds = newPublicAccountIds;
        }

        // The size only reaches the log in onPostExecute. The completion step decides from the
        // published list, not from this number.
        return size;
    }

    /**
     * Runs on the UI thread from onPostExecute. An empty loaded list shows emptyView and leaves the
     * adapter with its previous data.
     */
    void onRefreshPublicListDataComplete(Integer size) {
        Set<Long> loadedIds;
        synchronized (loadLock) {
            // Copying the list and the id set under one lock keeps them from two different loads
            // from being mixed if a worker publishes in between.
            mListData.clear();
            mListData.addAll(loadedListData);
            loadedIds = newPublicAccountIds;
        }
        if (mListData.isEmpty()) {
            mListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mDdapter.setData(mListData);
            mDdapter.setNewPublicAccountIds(loadedIds);
            mDdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static and weakly referencing the activity, so a slow load does not hold a destroyed
     * activity. Both steps skip their work once the reference is cleared.
     */
    static class LoadPublicListTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<PublicAccountActivity> activityRef;

        LoadPublicListTask(PublicAccountActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            PublicAccountActivity activity = activityRef.get();
            if (activity != null) {
                return activity.refreshPublicListDatabg();
            } else {
                // Returns 0 without touching shared state when the activity is gone.
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer size) {
            LogUtil.d(TAG, "onPostExecute size: " + size);
            PublicAccountActivity activity = activityRef.get();
            if (activity != null) {
                activity.onRefreshPublicListDataComplete(size);
            }
        }
    }

    private void refreshPublicListData() {
        // Each call creates a new task on the shared pool, so loads can be queued back to back.
        // The synchronized worker method runs them one at a time, and each completion shows
        // whatever list was published last.
        LoadPublicListTask task = new LoadPublicListTask(this);
        if (task.getStatus() != AsyncTask.Status.RUNNING) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.public_account_list;
    }

    @Override
    protected void initView(Context context) {
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        naviBar.setForwardVisibility(View.VISIBLE);

        mListView = (IndexableListView) findViewById(R.id.public_list);
        // Fast scroll drives the index bar of the list.
        mListView.setFastScrollEnabled(true);
        mListView.setFadingEdgeLength(0);
        mListView.setDivider(null);
        emptyView = findViewById(R.id.no_public);
    }

    @Override
    protected void initParam(Context context) {

        mDdapter = new PublicAccountAdapter2(PublicAccountActivity.this, mListData);
        mListView.setAdapter(mDdapter);

        // The first load starts only after the adapter is attached, because the completion step
        // calls mDdapter.
        refreshPublicListData();
    }

    @Override
    protected Handler initHandler() {
        return handler;
    }

    @Override
    protected void initListener(Context context) {
        naviBar.setForwardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublicAccountActivity.this, AddPublicAccount.class);
                PublicAccountActivity.this.startActivity(intent);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Ignores positions beyond mListData, for example a click that arrives after a
                // reload has shortened the list.
                if (position < mListData.size()) {
                    final PublicAccount publicAccount = mListData.get(position);
                    if (publicAccount != null) {

                        // Opens Chat with the account id as the long extra and 7 as the int extra
                        // for the intent type.
                        ActivityNavigator.startActivityWithLongAndIntExtras
                                (PublicAccountActivity.this, Chat.class, "chatUserImid", publicAccount
                                        .getId(), "chat_intent_type", 7);
                    }
                }
            }
        });
    }

    @Override
    protected void checkFling(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        HiApplication.getInstance().unregisterBus(this);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return dispatchTouchProcess(ev);
    }

    @Subscribe
    public void onGetNewPoublicAccoutEvent(PostNotificationEvent event) {
        // Any non-null event triggers a full reload. The event's content is not read.
        if (event != null) {
            refreshPublicListData();
        }
    }

    @Subscribe
    public void onGetAllPublicAccountEvent(GetAllPublicAccountEvent event) {
        if (event != null) {
            refreshPublicListData();
        }
    }
}
