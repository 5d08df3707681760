package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.MoreRoamMsgSearchAdapter;
import com.baidu.hi.logic.RoamSearchManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.PullRefreshListViewFooter;

import java.util.HashMap;

/**
 * The messages of one chat that match the query, a page at a time from the message search of the
 * server; opened from a chat of the global search that has several matches. Extras (text):
 * "chatid", "name", "count", "query" and "type" (the chat type as the search names it: 0 single, 1
 * group, 2 topic).
 */
public class MultiRelatedRoamMsgs extends GlobalSearchMoreResultActivity {
    private static final String TAG = "MultiRelatedRoamMsgs";

    String chatId;
    String chatName;
    int searchType;
    MoreRoamMsgSearchAdapter adapter;

    final RoamSearchManager.SearchCallback callback = new RoamSearchManager.SearchCallback() {
        @Override
        public void onResult(final String queryKey, final SparseArray<HashMap<String, String>> data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (queryKey == null || !queryKey.equals(queryKeyWord)) {
                        return;
                    }
                    showResults(data);
                }
            });
        }

        @Override
        public void onEmpty(final String queryKey) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNoResult(queryKey);
                }
            });
        }

        @Override
        public void onOutOfRange(String queryKey) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetListViewFooter();
                    listViewRefreshAble(false);
                }
            });
        }

        @Override
        public void onNetworkError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissMsgSearchLoading();
                    gifview.setType(1);
                    gifview.setVisibility(View.VISIBLE);
                    hideResultView();
                }
            });
        }

        @Override
        public void onServerError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNoResult(queryKeyWord);
                }
            });
        }
    };

    void showResults(SparseArray<HashMap<String, String>> data) {
        resetListViewFooter();
        dismissMsgSearchLoading();
        gifview.setVisibility(View.GONE);
        noMsgRecord.setVisibility(View.GONE);
        showResultView();
        if (adapter == null) {
            adapter = new MoreRoamMsgSearchAdapter(this, data, listView);
            listView.setAdapter(adapter);
        } else {
            adapter.appendRecords(data);
        }
        listViewRefreshAble(adapter.getCount() < RoamSearchManager.getInstance().getMsgTotal());
    }

    void showNoResult(String queryKey) {
        resetListViewFooter();
        dismissMsgSearchLoading();
        gifview.setVisibility(View.GONE);
        if (adapter == null || adapter.getCount() == 0) {
            hideResultView();
            noMsgRecord.setVisibility(View.VISIBLE);
            noMsgRecord.setText(String.format(getString(R.string.roam_msg_search_no_related_msg), queryKey));
        }
        listViewRefreshAble(false);
    }

    @Override
    protected void initParam(Context context) {
        Intent intent = getIntent();
        if (intent != null) {
            chatId = intent.getStringExtra("chatid");
            chatName = intent.getStringExtra("name");
            String type = intent.getStringExtra("type");
            try {
                searchType = TextUtils.isEmpty(type) ? 0 : Integer.parseInt(type);
            } catch (NumberFormatException e) {
                LogUtil.w(TAG, "bad type: " + type);
            }
        }
        if (!TextUtils.isEmpty(chatName)) {
            msgRecord.setText(chatName);
        }
        super.initParam(context);
    }

    @Override
    boolean showRecordTitle() {
        return true;
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    protected void initListener(Context context) {
        super.initListener(context);
        listView.setPullRefreshListViewListener(new PullRefreshListViewFooter.PullRefreshListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                startSearch(queryKeyWord, false);
            }

            @Override
            public void onStateChanged(int state) {
            }
        });
    }

    @Override
    boolean pullDownRefreshEnable() {
        return true;
    }

    @Override
    void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GlobalSearchActivity.globalSearchItemClick(this, view, search, queryKeyWord);
    }

    @Override
    protected void startSearch(String keyWord, boolean isFirst) {
        if (TextUtils.isEmpty(chatId)) {
            showNoResult(keyWord);
            return;
        }
        if (isFirst) {
            RoamSearchManager.getInstance().resetMsgPaging();
            adapterClearAll();
            showMsgSearchLoading();
        }
        RoamSearchManager.getInstance().searchMsg(chatId, keyWord, callback, searchType, 0L);
    }

    @Override
    protected void cancelSearch() {
        RoamSearchManager.getInstance().cancelPendingRequest();
    }

    @Override
    protected void adapterClearAll() {
        if (adapter != null) {
            adapter.clearAll();
        }
    }
}
