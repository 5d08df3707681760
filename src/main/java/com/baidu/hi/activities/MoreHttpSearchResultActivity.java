/*
 * Lists one category of server search results page by page, with the category taken from the
 * LOAD_MORE_TYPE intent extra: "meetings", "search_groups", or any other value for discussion
 * topics. startSearch checks the network, delays the request by 300 ms through a DelayedTask and
 * calls the matching search logic with currentPage. The two callbacks turn each page into a
 * SparseArray keyed by a category base plus a running index, with the base key itself holding the
 * divider entry, and setAdapter shows it on the UI thread. setAdapter also advances currentPage
 * while the list holds fewer rows than the total hit count, so the footer's load-more fetches the
 * next page, and failures go through showSearchFailed.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.search.entity.SearchGorupTopicResult;
import com.baidu.hi.search.entity.json.MeetingItemsJsonEntity;
import com.baidu.hi.search.highlight.GroupTopicSearchLogic;
import com.baidu.hi.search.highlight.MeetingSearchLogic;
import com.baidu.hi.search.highlight.PagedSearchCallback;
import com.baidu.hi.utils.DelayedTask;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.UnifiedSearchReport;
import com.baidu.hi.widget.PullRefreshListViewFooter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * from http requests
 *
 */
public class MoreHttpSearchResultActivity extends GlobalSearchMoreResultActivity {

    public static final String LOAD_MORE_TYPE = "load_more_type";
    private static final String TAG = "MoreHttpSearchResultActivity";
    GlobalSearchAdapter adapter;
    String loadMoreType;
    private DelayedTask timer; // delays the search request

    /**
     * Static, so it is shared by every instance of this activity; only a first search resets it to
     * 1.
     */
    static int currentPage = 1;

    private final PullRefreshListViewFooter.PullRefreshListener pullRefreshListViewListener = new PullRefreshListViewFooter.PullRefreshListener() {
        @Override
        public void onRefresh() {
        }

        @Override
        public void onLoadMore() {
            // isFirst is false here, so the page that setAdapter already advanced is requested.
            startSearch(queryKeyWord, false);
        }

        @Override
        public void onStateChanged(int state) {
        }
    };

    @Override
    protected void initParam(Context context) {
        if (getIntent() != null) {
            loadMoreType = getIntent().getStringExtra(LOAD_MORE_TYPE);
        }

        // Hidden before super.initParam runs.
        msgRecord.setVisibility(View.GONE);//gone 掉无用的联系人/聊天消息view
        super.initParam(context);
    }

    @Override
    protected void initListener(Context context) {
        super.initListener(context);
        listView.setPullRefreshListViewListener(pullRefreshListViewListener);
    }

    @Override
    protected Handler initHandler() {
        // No handler is needed here because results arrive through the PagedSearchCallback fields.
        return null;
    }

    @Override
    protected void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The report takes the clicked row's map and a one-based rank, so the first row is
        // reported as 1.
        UnifiedSearchReport.recordViewMoreOp((HashMap<String, String>) adapter.getItem(position),
                position + 1, -1);

        GlobalSearchActivity.globalSearchItemClick(this, view, search, null);
    }

    @Override
    protected boolean pullDownRefreshEnable() {
        return true;
    }

    @Override
    protected void startSearch(String keyWord, final boolean isFirst) {
        // Without a category, setAdapter(null, 0) takes the zero-hit branch and shows the
        // no-related-results message.
        if (TextUtils.isEmpty(loadMoreType)) {// 子页面搜索类型为空
            setAdapter(null, 0);
            return;
        }

        // Offline, the loading is dismissed, the results are hidden and the gif view shows type 1,
        // with no request sent.
        if (!NetworkUtil.checkConnectedWithToast()) {
            // 无网状态, 做无网处理
            dismissMsgSearchLoading();
            gifview.setType(1);
            gifview.setVisibility(View.VISIBLE);
            hideResultView();
            return;
        }

        LogUtil.i(TAG, String.format("searchType=%s, keyword=%s, isFirst=%s", loadMoreType, keyWord, isFirst));
        // The pending task is cancelled before a new one is created, so calls in quick succession
        // are meant to leave only the latest to run after 300 ms.
        if (timer != null) {
            timer.cancel();
        }
        timer = new DelayedTask(new Runnable() {
            @Override
            public void run() {
                // A first search resets the page to 1; the loading view is shown through
                // runOnUiThread because this task may run off the UI thread.
                if (isFirst) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMsgSearchLoading();
                        }
                    });

                    currentPage = 1;
                }

                // Meetings are fetched 50 per page and groups or topics 20 per page; the two group
                // searches differ only in the scope string passed.
                switch (loadMoreType) {
                    case "meetings": {
                        MeetingSearchLogic.getInstance().searchMeetings(keyWord,
                                currentPage,
                                50,
                                meetingsCallback);
                        break;
                    }
                    case "search_groups": {
                        GroupTopicSearchLogic.getInstance().searchGroups(keyWord,
                                currentPage,
                                20,
                                "my_group",
                                true,
                                groupTopicCallback);
                        break;
                    }
                    default: {
                        GroupTopicSearchLogic.getInstance().searchGroups(keyWord,
                                currentPage,
                                20,
                                "my_discuss",
                                true,
                                groupTopicCallback);
                        break;
                    }
                }
            }
        }, 300);
    }

    /**
     * Both group and topic pages come here, and the category is read again to choose the key base,
     * the divider label and the map builder.
     */
    final PagedSearchCallback<SearchGorupTopicResult> groupTopicCallback =
            new PagedSearchCallback<SearchGorupTopicResult>() {
                @Override
                public void onSearchResult(String keyWord, List<SearchGorupTopicResult> list, int page, int totalHit) {
                    int matchType;
                    String matchRecord;
                    switch (loadMoreType) {
                        case "search_groups":
                            matchType = 20002;
                            matchRecord = "type_groups_divide";
                            break;
                        default:
                            matchType = 26002;
                            matchRecord = "type_topics_divide";
                            break;
                    }
                    SparseArray<HashMap<String, String>> results = new SparseArray<>(20);
                    Iterator<SearchGorupTopicResult> iterator = list.iterator();
                    // Keys continue across pages: page 2 of groups gives count 21, so its rows
                    // take keys 20023 up to 20042 and follow page 1's rows instead of repeating
                    // them.
                    int count = (page - 1) * 20 + 1;
                    while (iterator.hasNext()) {
                        SearchGorupTopicResult entity = iterator.next();
                        HashMap<String, String> itemResult;
                        switch (loadMoreType) {
                            case "search_groups":
                                itemResult = GroupTopicSearchLogic.getInstance().buildGroupMatchMap(entity, keyWord);
                                break;
                            default:
                                itemResult = GroupTopicSearchLogic.getInstance().buildTopicMatchMap(entity, keyWord);
                                break;
                        }
                        // Caps a page at 20 rows, and the check comes after the map for the next
                        // entry has been built.
                        if (results.size() >= 20) {
                            break;
                        }
                        results.put(matchType + count, itemResult);
                        count++;
                    }

                    // SparseArray keeps keys in ascending order, so the divider at the base key
                    // sorts before every row of this category; it is added only when the page has
                    // rows.
                    if (results.size() > 0) {
                        HashMap<String, String> matchMap = new HashMap<>();
                        matchMap.put("match_TYPE", matchRecord);// 分割线标记
                        results.put(matchType, matchMap);
                    }
                    setAdapter(results, totalHit);
                }

                @Override
                public void onSearchFailed(String keyWord, int code, int resourceId, int page, int totalHit) {
                    showSearchFailed(resourceId);
                }
            };

    final PagedSearchCallback<MeetingItemsJsonEntity> meetingsCallback =
            new PagedSearchCallback<MeetingItemsJsonEntity>() {
                @Override
                public void onSearchResult(String keyWord, List<MeetingItemsJsonEntity> list, int page, int totalHit) {
                    SparseArray<HashMap<String, String>> results = new SparseArray<>(50);
                    Iterator<MeetingItemsJsonEntity> iterator = list.iterator();
                    // Page 3 starts at count 101, so its first meeting takes key 34103.
                    int count = (page - 1) * 50 + 1;
                    while (iterator.hasNext()) {
                        MeetingItemsJsonEntity entity = iterator.next();
                        HashMap<String, String> itemResult = MeetingSearchLogic.getInstance().buildMeetingMatchMap(entity, keyWord);
                        if (results.size() >= 50) {
                            break;
                        }
                        results.put(34002 + count, itemResult);
                        count++;
                    }

                    if (results.size() > 0) {
                        HashMap<String, String> matchMap = new HashMap<>();
                        matchMap.put("match_TYPE", "type_meetings_divide");// 分割线标记
                        results.put(34002, matchMap);
                    }
                    setAdapter(results, totalHit);
                }

                @Override
                public void onSearchFailed(String keyWord, int code, int resourceId, int page, int totalHit) {
                    showSearchFailed(resourceId);
                }
            };

    void setAdapter(final SparseArray<HashMap<String, String>> results, final int totalHit) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetListViewFooter();
                dismissMsgSearchLoading();
                gifview.setVisibility(View.GONE);
                //display results
                if (totalHit == 0) {
                    String noRelateMsg = String.format(getString(R.string.roam_msg_search_no_related_msg), queryKeyWord);
                    hideResultView();
                    noMsgRecord.setVisibility(View.VISIBLE);
                    noMsgRecord.setText(noRelateMsg);
                } else {
                    noMsgRecord.setVisibility(View.GONE);
                    showResultView();
                    int scroll = 0;
                    if (adapter == null) {
                        adapter = new GlobalSearchAdapter(MoreHttpSearchResultActivity.this, results);
                        listView.setAdapter(adapter);
                    } else {
                        // The first visible position is saved before appending, so a later page
                        // can be scrolled back to it.
                        scroll = listView.getFirstVisiblePosition();
                        adapter.addData(results);
                    }
                    // After a later page the list returns to the saved row, shifted by the footer
                    // height; posting the Runnable runs it after the current UI work.
                    if (currentPage != 1) {
                        final int footerPx = getApplication().getResources().getDimensionPixelSize(R.dimen.px_89);
                        final int savedPosition = scroll;
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelectionFromTop(savedPosition, -footerPx);
                            }
                        }, 0);
                    }
                    // For example, with totalHit 45 and adapter.getCount() at 21, currentPage
                    // moves to 2 and load-more stays on; once the count reaches totalHit the
                    // footer stops loading.
                    if (adapter.getCount() < totalHit) {
                        currentPage++;
                        listViewRefreshAble(true);
                    } else {
                        listViewRefreshAble(false);
                    }
                }
            }
        });
    }

    /**
     * A failed request ends the loading and the footer's load-more. Its message shows in place of
     * the results while none are listed, else as a toast over the pages already listed.
     */
    void showSearchFailed(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetListViewFooter();
                dismissMsgSearchLoading();
                gifview.setVisibility(View.GONE);
                if (adapter == null || adapter.getCount() == 0) {
                    hideResultView();
                    noMsgRecord.setVisibility(View.VISIBLE);
                    noMsgRecord.setText(resourceId);
                } else {
                    Toast.makeText(MoreHttpSearchResultActivity.this, resourceId, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void cancelSearch() {
        // Only the pending delayed task is cancelled.
        if (timer != null) {
            LogUtil.i(TAG, "cancelSearch::queryKeyWord->" + queryKeyWord);
            timer.cancel();
        }
    }

    @Override
    protected void adapterClearAll() {
        // The adapter is created with the first results and stays null until then.
        if (adapter != null) {
            adapter.clear();
        }
    }
}
