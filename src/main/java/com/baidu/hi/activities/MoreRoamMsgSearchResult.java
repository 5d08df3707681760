/*
 * Lists the chats whose messages match one query, page by page from the server's message search. A
 * first call to startSearch cancels the pending request, resets the paging and clears the adapter
 * before asking RoamSearchManager for a page. Later pages come from the list's load-more pull,
 * which calls startSearch again without that reset. All callback replies are moved to the UI
 * thread. Result and empty replies are dropped unless their query still equals queryKeyWord. The
 * adapter is built on the first page and appended to afterwards, and load-more stays on only while
 * hasMorePages holds.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.MoreRoamMsgSearchAdapter;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.RoamSearchManager;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.PullRefreshListViewFooter;

import java.util.HashMap;
import java.util.Map;

/**
 * All chats whose messages match the query (extra "query"), a page at a time from the message
 * search of the server; opened from "more" under the chat records of the global search.
 */
public class MoreRoamMsgSearchResult extends GlobalSearchMoreResultActivity {
    private static final String TAG = "MoreRoamMsgSearchResult";

    MoreRoamMsgSearchAdapter adapter;

    /**
     * One callback instance serves every request, so each reply carries its query key for the
     * staleness check.
     */
    final RoamSearchManager.SearchCallback callback = new RoamSearchManager.SearchCallback() {
        @Override
        public void onResult(final String queryKey, final SparseArray<HashMap<String, String>> data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A reply to an older query is dropped.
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
                    // A reply to an older query is dropped.
                    if (queryKey == null || !queryKey.equals(queryKeyWord)) {
                        return;
                    }
                    showNoResult(queryKey);
                }
            });
        }

        // No further pages: the footer is reset and load-more is turned off, but rows already
        // listed stay. The query is not checked here.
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

        // The list is hidden in favour of gifview with type 1, and the loading indicator goes
        // away.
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

        // Handled like an empty reply for the current query, so the no-result text appears only if
        // nothing is listed yet.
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
        // adapterClearAll empties records but keeps this adapter, so after a new query its first
        // page is appended to the cleared adapter rather than a new one.
        if (adapter == null) {
            adapter = new MoreRoamMsgSearchAdapter(this, data, true);
            listView.setAdapter(adapter);
        } else {
            adapter.appendRecords(data);
        }
        // For example, current page 1 of 3 leaves load-more on, while page 3 of 3 turns it off.
        listViewRefreshAble(hasMorePages());
    }

    /** Whether the server has more pages of results to load. */
    boolean hasMorePages() {
        return RoamSearchManager.getInstance().getCurrentGlobalPage()
                < RoamSearchManager.getInstance().getGlobalPageCount();
    }

    void showNoResult(String queryKey) {
        resetListViewFooter();
        dismissMsgSearchLoading();
        gifview.setVisibility(View.GONE);
        // A later page coming back empty keeps the rows already shown; the no-result text only
        // replaces an empty list.
        if (adapter == null || adapter.getCount() == 0) {
            hideResultView();
            noMsgRecord.setVisibility(View.VISIBLE);
            noMsgRecord.setText(String.format(getString(R.string.roam_msg_search_no_related_msg), queryKey));
        }
        listViewRefreshAble(false);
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
                // Uses the same query with isFirst false, so paging continues from where the
                // manager stands instead of restarting.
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
        // Rows are identified by the ViewHolder tag; a view without one is ignored.
        Object tag = view == null ? null : view.getTag();
        if (!(tag instanceof MoreRoamMsgSearchAdapter.ViewHolder)) {
            return;
        }
        MoreRoamMsgSearchAdapter.ViewHolder holder = (MoreRoamMsgSearchAdapter.ViewHolder) tag;
        // as the global search's message rows: one match opens the chat at that message, more open
        // the list of related messages
        if ("1".equals(holder.count)) {
            int type = RoamSearchManager.getInstance().switchType(holder.chatType);
            MessageLogic.getInstance().openChatAtMessage(this, holder.imid, type, holder.msgId2, holder.baseMsgId);
        } else {
            // These map entries are the arguments of MultiRelatedRoamMsgs. The chat type goes in
            // as text because the map holds only strings.
            Map<String, String> args = new HashMap<>(5);
            args.put("chatid", holder.chatId);
            args.put("name", holder.name);
            args.put("count", holder.count);
            args.put("query", holder.query);
            args.put("type", String.valueOf(holder.chatType));
            ActivityNavigator.startActivityWithMap(this, MultiRelatedRoamMsgs.class, args);
        }
    }

    @Override
    protected void startSearch(String keyWord, boolean isFirst) {
        LogUtil.i(TAG, "startSearch: " + keyWord + " first=" + isFirst);
        // A new query starts from an empty list and page one, after the old query's pending
        // request is cancelled.
        if (isFirst) {
            RoamSearchManager.getInstance().cancelPendingRequest();
            RoamSearchManager.getInstance().resetGlobalPaging();
            adapterClearAll();
            showMsgSearchLoading();
        }
        RoamSearchManager.getInstance().searchGlobal(keyWord, callback);
    }

    @Override
    protected void cancelSearch() {
        // Only the pending request is dropped; rows already listed and queryKeyWord are left as
        // they are.
        RoamSearchManager.getInstance().cancelPendingRequest();
    }

    @Override
    protected void adapterClearAll() {
        if (adapter != null) {
            adapter.clearAll();
        }
    }
}
