package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.logic.ContactLogic;
import com.baidu.hi.utils.LogUtil;

import java.util.HashMap;

/**
 * All local matches of one kind for the query: extra "query", and "key_data_type" for the kind
 * ("friends", "groups", "topics", "public", "staffs" or "eapp"); opened from "more" under that kind
 * in the global search. Apps are searched among the apps; the other kinds among the contacts, by
 * the match method of that kind.
 */
public class MoreOtherSearchResultActivity extends GlobalSearchMoreResultActivity {
    private static final String TAG = "MoreOtherSearchResult";

    public static final String KEY_DATA_TYPE = "key_data_type";
    static final String TYPE_EAPP = "eapp";

    String dataType;
    GlobalSearchAdapter adapter;

    /**
     * The rows of the wanted kind: those whose match_TYPE is "type_" + kind, with the kind's
     * divider, without the "more" row.
     */
    static SparseArray<HashMap<String, String>> filterType(SparseArray<HashMap<String, String>> all, String dataType) {
        SparseArray<HashMap<String, String>> out = new SparseArray<>();
        if (all == null) {
            return out;
        }
        String prefix = "type_" + dataType;
        for (int i = 0; i < all.size(); i++) {
            HashMap<String, String> row = all.valueAt(i);
            String type = row == null ? null : row.get("match_TYPE");
            if (type != null && (type.equals(prefix) || type.equals(prefix + "_divide"))) {
                out.put(all.keyAt(i), row);
            }
        }
        return out;
    }

    void onResults(final String keyword, SparseArray<HashMap<String, String>> result) {
        final SparseArray<HashMap<String, String>> rows = TYPE_EAPP.equals(dataType) ? result : filterType(result, dataType);
        // The results grow as the search goes on; the list shows a copy.
        final SparseArray<HashMap<String, String>> copy = rows == null ? new SparseArray<HashMap<String, String>>() : rows.clone();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (keyword == null || !keyword.equals(queryKeyWord)) {
                    return;
                }
                show(copy);
            }
        });
    }

    void show(SparseArray<HashMap<String, String>> rows) {
        resetListViewFooter();
        dismissMsgSearchLoading();
        gifview.setVisibility(View.GONE);
        if (rows.size() == 0) {
            hideResultView();
            noMsgRecord.setVisibility(View.VISIBLE);
            noMsgRecord.setText(String.format(getString(R.string.roam_msg_search_no_related_msg), queryKeyWord));
            return;
        }
        noMsgRecord.setVisibility(View.GONE);
        showResultView();
        adapter = new GlobalSearchAdapter(this, rows);
        listView.setAdapter(adapter);
        listViewRefreshAble(false);
    }

    @Override
    protected void initParam(Context context) {
        if (getIntent() != null) {
            dataType = getIntent().getStringExtra(KEY_DATA_TYPE);
        }
        msgRecord.setVisibility(View.GONE);
        super.initParam(context);
    }

    @Override
    protected Handler initHandler() {
        return null;
    }

    @Override
    void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GlobalSearchActivity.globalSearchItemClick(this, view, search, queryKeyWord);
    }

    @Override
    protected void startSearch(final String keyWord, boolean isFirst) {
        if (TextUtils.isEmpty(dataType) || TextUtils.isEmpty(keyWord)) {
            show(new SparseArray<HashMap<String, String>>());
            return;
        }
        LogUtil.i(TAG, "startSearch: " + dataType + " " + keyWord);
        if (isFirst) {
            showMsgSearchLoading();
        }
        if (TYPE_EAPP.equals(dataType)) {
            // Count 0: every match, not the first few that the global search shows.
            EappLogic.getInstance().searchLocal(keyWord, new EappLogic.SearchCallback() {
                @Override
                public void onSearchResult(String searchToken, SparseArray<HashMap<String, String>> result, int totalCount) {
                    onResults(searchToken, result);
                }

                @Override
                public void onSearchEmpty(String searchToken) {
                    onResults(searchToken, new SparseArray<HashMap<String, String>>());
                }
            }, 0);
        } else {
            // Count 0 as well: every match of the kind, not the first few that the global search shows.
            SparseArray<HashMap<String, String>> rows = new SparseArray<>();
            if ("friends".equals(dataType)) {
                ContactLogic.getInstance().searchFriendsBySqlLimited(keyWord, rows, null, null, false, 0);
            } else if ("groups".equals(dataType)) {
                ContactLogic.getInstance().matchGroups(null, keyWord, rows, 0);
            } else if ("topics".equals(dataType)) {
                ContactLogic.getInstance().matchTopics(null, keyWord, rows, 0);
            } else if ("public".equals(dataType)) {
                ContactLogic.getInstance().matchPublics(null, keyWord, rows, 0);
            }
            onResults(keyWord, rows);
        }
    }

    @Override
    protected void cancelSearch() {
        // The local search runs to its end; replies for another query are dropped in onResults.
        queryKeyWord = null;
    }

    @Override
    protected void adapterClearAll() {
        if (adapter != null) {
            adapter.clear();
        }
    }
}
