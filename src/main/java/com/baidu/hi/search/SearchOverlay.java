/*
 * Shows an in-activity search overlay and routes the typed query and its results between the view
 * and the caller. startShowAnimation slides the anchor view up, then inflates the search layout
 * into the container and wires its listeners. Each text change clears the current results and
 * schedules a task that records the query and passes it to the SearchEventListener. Results come
 * back through globalSearchListener.onSearchUpdate, showGlobalResults and the staff directory
 * callback, and all of them share one lazily built GlobalSearchAdapter and the resultList. Closing
 * removes the view and starts slideAnimator, whose end clears both. The setters for cancel button,
 * staff search, bottom margin and compact mode take effect only if called before the search view
 * is set up.
 */
package com.baidu.hi.search;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.GlobalSearchAdapter;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.database.FriendsDBUtil;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.listener.SearchListener;
import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.search.highlight.CorpuserSearchLogic;
import com.baidu.hi.search.highlight.PagedSearchCallback;
import com.baidu.hi.ui.swipe.SwipeBackActivity;
import com.baidu.hi.utils.ClickThrottle;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DelayedTask;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.UnifiedSearchReport;
import com.baidu.hi.widget.PullRefreshListViewFooter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the overlay's view references and flags across one show/close cycle; most methods check
 * resultList or search for null because these exist only between setUpSearchView and the end of
 * the slide-back animation.
 */
public class SearchOverlay {

    /**
     * Set true in setUpSearchView; onSearchUpdate ignores results while it is false.
     */
    boolean startGlobalSearch = false;
    /**
     * True when the activity is full screen; the constructors then subtract the status bar height
     * from offset, and both animation listeners switch to the full-screen status bar path instead
     * of setting a status bar colour.
     */
    boolean statusBarAdjusted = false;
    /**
     * Navigation bar setting saved from the activity when the overlay opens in full screen, and
     * handed back to it when the slide-back animation starts.
     */
    int naviBarColor = 0;

    /**
     * Set true on every text change and false once a matching onSearchUpdate arrives with staff
     * search enabled; while true, refreshSearchHint only hides the staff no-result row and
     * returns.
     */
    boolean isGlobalSearching = false;
    /**
     * Mirrors the spinner state set by setStaffLoading; refreshSearchHint treats a loading staff
     * search like one that still needs a tap.
     */
    private boolean staffLoading = false;

    /**
     * Read only in setUpSearchView, so setCancelVisible must be called before the overlay opens
     * for the cancel button to appear.
     */
    private boolean cancelVisible = false;

    /**
     * Turns on the staff header row, the staff progress and no-result rows, and the
     * updateStaffSearch calls on each text change; read when the view is set up and on every
     * keystroke.
     */
    boolean staffSearchEnabled = false;
    /**
     * When true, setUpSearchView gives the result list new layout params with a 50 dp bottom
     * margin.
     */
    private boolean bottomMarginEnabled = false;

    final Activity activity;
    final ViewGroup container;
    final View anchorView;
    /**
     * Distance in pixels the anchor view slides up. Example: an offset of 200 with a 60 px status
     * bar in full screen becomes 140, so the anchor moves from 0 to -140.
     */
    private float offset;
    /**
     * When true, pull-refresh events from the list are forwarded to refreshListener, and pull-down
     * refresh is enabled only while more results than are loaded exist.
     */
    final boolean isRefreshable;

    /**
     * Callbacks to the owning screen for query changes, result taps, and the start and end of the
     * overlay's life (hideAmEndProcessor when it opens, showAmEndProcessor when it has slid back).
     */
    public interface SearchEventListener {
        void onQueryChanged(String query);
        void onResultClick(AdapterView<?> adapterView, View view, int position, long id);
        void onResultLongClick(AdapterView<?> adapterView, View view, int position, long id);
        void showAmEndProcessor();
        void hideAmEndProcessor();
    }

    /**
     * Receives the list's refresh, load-more and state events; used only when the overlay was
     * built with isRefreshable true.
     */
    public interface SearchRefreshListener {
        void onRefresh();
        void onLoadMore();
        void onStateChanged(int state);
    }

    final SearchEventListener listener;
    SearchRefreshListener refreshListener;

    /**
     * Task for the latest keystroke; each text change cancels the previous one and replaces it, so
     * only the newest query's task is still pending.
     */
    DelayedTask timer;
    /**
     * Last matcher delivered by onSearchUpdate; also passed in when showStaffResults has to create
     * the adapter first.
     */
    SparseArray<HashMap<String, String>> globalSerachMatcher;
    /**
     * Shared by the global, file and staff result paths; whichever runs first creates it and
     * attaches it to resultList. Cleared and set to null when the overlay finishes sliding back.
     */
    GlobalSearchAdapter globalSearchAdapter;

    private RelativeLayout staffsLayout;
    private RelativeLayout staffsProgressLayout;
    private ImageView staffsProgressIcon;
    private RelativeLayout staffsNoResultLayout;
    View searchView;
    EditText search;
    private ImageView searchDeleteBt;
    TextView searchHint;
    SearchRefreshListView resultList;
    /**
     * Pending staff directory search; replaced and the old one cancelled on every call to
     * searchStaffDirectory.
     */
    private DelayedTask staffSearchTimer;
    private boolean searchShown;
    LinearLayout relatedMsgLayout;
    private TextView relatedMsg;

    /**
     * Slide-back animation (anchor from -offset to 0) built in startShowAnimation; every close
     * path starts it, and while it is started or running a new show request is ignored.
     */
    ValueAnimator slideAnimator;
    /**
     * True while the staff directory still needs an explicit tap on the staff row; cleared once a
     * search is requested or the adapter already holds staff results, and set again when the user
     * is not logged in or the search fails with one of the listed codes.
     */
    boolean staffSearchNeeded;

    /**
     * Built with 700 ms; startShowAnimation returns early while it reports a throttled call, so
     * repeated taps do not start several overlays.
     */
    private final ClickThrottle clickThrottle = new ClickThrottle(700L);

    /**
     * Builds a non-refreshable overlay with no refresh listener; the full-screen correction below
     * still applies to offset.
     */
    public SearchOverlay(final Activity activity, final ViewGroup container, final View anchorView,
                         final float offset, final SearchEventListener listener) {
        this.activity = activity;
        this.container = container;
        this.anchorView = anchorView;
        isRefreshable = false;
        this.offset = offset;
        this.listener = listener;
        staffSearchNeeded = true;

        // In full screen the anchor sits under the status bar, so the slide distance is reduced by
        // its height.
        if (StatusBarUtil.isFullScreen(activity)) {
            statusBarAdjusted = true;
            this.offset -= StatusBarUtil.getStatusBarHeight(activity);
        }
    }

    /**
     * refreshListener must be non-null whenever isRefreshable is true, because the list callbacks
     * call it without a check.
     */
    public SearchOverlay(final Activity activity, final ViewGroup container, final View anchorView,
                         final float offset, final SearchEventListener listener, final boolean isRefreshable,
                         final SearchRefreshListener refreshListener) {
        this.activity = activity;
        this.container = container;
        this.anchorView = anchorView;
        this.offset = offset;
        this.isRefreshable = isRefreshable;
        this.refreshListener = refreshListener;
        this.listener = listener;
        staffSearchNeeded = true;

        if (StatusBarUtil.isFullScreen(activity)) {
            statusBarAdjusted = true;
            this.offset -= StatusBarUtil.getStatusBarHeight(activity);
        }
    }

    /**
     * Opens the overlay with the given input hint and an empty text for the no-result hint line.
     */
    public void showWithHint(final String hint) {
        startShowAnimation(hint, "");
    }

    /**
     * hint replaces the input field's hint when non-empty; s is the text of the no-result hint
     * line. The anchor slides up over 320 ms, and when that ends the search view is built. The
     * reverse animation is only prepared here and is started later by the close paths.
     */
    public void startShowAnimation(@Nullable final String hint, final String s) {
        if (clickThrottle.isThrottled()) {
            return;
        }
        // A slide-back that has been started but not yet finished blocks reopening, so the view is
        // not rebuilt while the anchor is still moving.
        if (slideAnimator != null && (slideAnimator.isStarted() || slideAnimator.isRunning())) {
            return;
        }
        final ValueAnimator animationOut = ObjectAnimator.ofFloat(anchorView, "translationY",
            0F, -offset);
        slideAnimator = ObjectAnimator.ofFloat(anchorView, "translationY",
            -offset, 0F);
        final LinearInterpolator linearInterpolator = new LinearInterpolator();
        animationOut.setDuration(320).setInterpolator(linearInterpolator);
        slideAnimator.setDuration(300).setInterpolator(linearInterpolator);
        // The slide-back waits 300 ms after start() before moving the anchor down over 300 ms.
        slideAnimator.setStartDelay(300);
        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // When the slide-back starts, the status bar and navigation bar are returned to
                // the non-search look, restoring the navigation bar value saved when the overlay
                // opened.
                if (activity instanceof SwipeBackActivity) {
                    final SwipeBackActivity sbActivity = (SwipeBackActivity) activity;
                    if (statusBarAdjusted) {
                        sbActivity.setCustomizeColor(0, false);
                        sbActivity.setCustomizeNaviBar(naviBarColor);
                        sbActivity.setStatusBarFullScreen();
                    } else {
                        sbActivity.setCustomizeColor(R.color.s_3, false);
                        sbActivity.setStatusBarColor();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The caller is notified first, then the overlay drops its adapter and list so
                // that late results find resultList null and are ignored.
                listener.showAmEndProcessor();
                showAmEndProcessor();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animationOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // The caller is told the overlay is opening before setUpSearchView adds the search
                // layout to the container.
                listener.hideAmEndProcessor();
                setUpSearchView(hint, s);

                if (activity instanceof SwipeBackActivity) {
                    final SwipeBackActivity sbActivity = (SwipeBackActivity) activity;
                    if (statusBarAdjusted) {
                        sbActivity.setCustomizeColor(0, true);
                        // The current navigation bar value is saved before it is replaced, so the
                        // slide-back start can restore it.
                        naviBarColor = sbActivity.getCustomizeNaviBar();
                        sbActivity.setCustomizeNaviBar(R.id.search_layout);
                        sbActivity.setStatusBarFullScreen();
                    } else {
                        sbActivity.setCustomizeColor(R.color.s_4, true);
                        sbActivity.setStatusBarColor();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animationOut.start();
    }

    /**
     * Runs when the overlay has slid back: clears the friends database cache and the adapter, then
     * nulls both so the next opening builds a fresh adapter.
     */
    void showAmEndProcessor() {
        FriendsDBUtil.getInstance().clearCache();
        if (globalSearchAdapter != null) {
            globalSearchAdapter.clear();
        }
        globalSearchAdapter = null;
        resultList = null;
    }

    /**
     * Empties the current results but keeps the adapter attached, so the next result reuses it.
     */
    void clearSearchAdapter() {
        if (globalSearchAdapter != null) {
            globalSearchAdapter.clear();
        }
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    void setUpSearchView(final String hint, final String s) {
        startGlobalSearch = true;
        searchShown = true;
        final LayoutInflater layoutInflater;
        LogUtil.i("SearchListView", "onAnimationEnd：：结束动画");
        // Kept for the key, cancel and scroll listeners, which hide the keyboard or check whether
        // it is active.
        final InputMethodManager inputManager = (InputMethodManager)
            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        layoutInflater = activity.getLayoutInflater();
        // Inflated without a parent, so the layout params come from the container's addView.
        searchView = layoutInflater.inflate(R.layout.search, null);
        container.addView(searchView);
        //弹出输入法
        final InputMethodManager systemService = (InputMethodManager) HiApplication.context.
            getSystemService(Context.INPUT_METHOD_SERVICE);
        if (systemService != null) {
            // Toggles the soft keyboard so it appears as the field takes focus.
            systemService.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }

        RelativeLayout.LayoutParams lParams = null;
        search = (EditText) searchView.findViewById(R.id.search_edit);
        // An empty or null hint leaves the hint defined in the layout.
        if (StringUtil.isNotEmpty(hint)) {
            search.setHint(hint);
        }

        searchHint = (TextView) searchView.findViewById(R.id.search_hint);
        searchHint.setText(s);
        search.setFocusable(true);
        search.requestFocus();
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View view, final int keyCode,
                                 final KeyEvent keyEvent) {
                // The listener always returns false, so the field still receives every key; it
                // only reacts to some of them.
                if (inputManager == null || resultList == null) {
                    return false;
                }
                final boolean active = inputManager.isActive(view);
                // Back with the keyboard not active, on the first press only (repeat count 0),
                // closes the overlay; back with the keyboard active only clears focus; search or
                // enter hides the keyboard.
                if (!active && keyCode == KeyEvent.KEYCODE_BACK
                    && (keyEvent.getRepeatCount() == 0)) {
                    resultList.setBackgroundColor(activity.getResources()
                        .getColor(R.color.search_transparent_bg));
                    container.removeView(searchView);
                    slideAnimator.start();
                } else if (active && keyCode == KeyEvent.KEYCODE_BACK) {
                    search.clearFocus();
                } else if (active && (KeyEvent.KEYCODE_SEARCH == keyCode
                    || KeyEvent.KEYCODE_ENTER == keyCode)) {
                    inputManager.hideSoftInputFromWindow(search.getWindowToken(), 0);

                }
                return false;
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence,
                                          final int start, final int count, final int after) {
                // When the field was empty before this change, the list background is set
                // transparent.
                if (charSequence.length() == 0 && (resultList != null)) {
                    resultList.setBackgroundColor(activity.getResources()
                        .getColor(R.color.search_transparent_bg));
                }
            }

            @Override
            public void onTextChanged(final CharSequence charSequence,
                                      final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Each change clears the shown results and the related-message row before the new
                // query is scheduled, so stale results never sit under new text.
                enableDeleteBt();
                clearSearchAdapter();
                relatedMsgLayout.setVisibility(View.GONE);
                final String query = editable.toString();

                if (staffSearchEnabled && resultList != null) {
                    resultList.setVisibility(View.VISIBLE);
                    resultList.setBackgroundColor(activity.getResources().getColor(R.color.color_background));
                }
                // Marks a global search as in flight until a matching onSearchUpdate arrives.
                isGlobalSearching = true;
                if (timer != null) {
                    timer.cancel();
                }
                // The task first records the query as currentQuery via onSearchError, which stores
                // it, then hands it to the caller; onSearchUpdate accepts only results for that
                // recorded query.
                timer = new DelayedTask(() -> {
                    globalSearchListener.onSearchError(query);
                    listener.onQueryChanged(query);
                });

                if (staffSearchEnabled) {
                    // Without a ready login, the staff row goes back to needing a tap.
                    if (HiApplication.getAppStatus2() != HiApplication.AppStatus.LOGIN_READLY) {
                        staffSearchNeeded = true;
                    }
                    // Runs a forced staff update for the new text; when the text is now empty, a
                    // second non-forced pass hides the staff rows and the hint line.
                    updateStaffSearch(true);
                    if (query.length() == 0) {
                        updateStaffSearch(false);
                        if (searchHint != null) {
                            searchHint.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        searchDeleteBt = (ImageView) searchView.findViewById(R.id.search_delete);
        final Button cancel = (Button) searchView.findViewById(R.id.cancel_bt);
        // The cancel button stays in its layout state unless setCancelVisible(true) was called
        // before opening.
        if (cancelVisible) {
            cancel.setVisibility(View.VISIBLE);
        }
        resultList = (SearchRefreshListView) searchView.findViewById(R.id.search_list);

        relatedMsgLayout = (LinearLayout) searchView.findViewById(R.id.related_msg_layout);
        relatedMsg = (TextView) searchView.findViewById(R.id.related_msg);

        if (bottomMarginEnabled) {
            lParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The list is placed below the overlay's bar and its hint and related-message lines,
            // as search.xml places it, with a bottom margin of 50 dp converted to pixels.
            lParams.addRule(RelativeLayout.BELOW, R.id.related_msg_layout);
            lParams.bottomMargin = CommonUtils.dip2px(HiApplication.context, 50);
            resultList.setLayoutParams(lParams);
        }

        // The staff controls are inflated with the list as parent for their layout params but not
        // attached, then added as a list header so they scroll with the results.
        if (staffSearchEnabled) {
            final View staffView = layoutInflater.inflate(R.layout.search_staff_control, resultList, false);
            staffsLayout = (RelativeLayout) staffView.findViewById(R.id.search_staffs);
            staffsProgressLayout = (RelativeLayout) staffView.findViewById(R.id.search_staffs_progress);
            staffsProgressIcon = (ImageView) staffView.findViewById(R.id.search_staffs_progress_icon);
            staffsNoResultLayout = (RelativeLayout) staffView.findViewById(R.id.search_staffs_noresult);
            resultList.addHeaderView(staffView);
        }

        // Bridges the list's pull-refresh events to refreshListener one to one.
        if (isRefreshable) {
            resultList.setPullRefreshListViewListener(
                new PullRefreshListViewFooter.PullRefreshListener() {

                    @Override
                    public void onRefresh() {
                        refreshListener.onRefresh();
                    }

                    @Override
                    public void onLoadMore() {
                        refreshListener.onLoadMore();
                    }

                    @Override
                    public void onStateChanged(final int state) {
                        refreshListener.onStateChanged(state);
                    }
                }
            );
        }

        // Clearing the text triggers afterTextChanged, which clears results and schedules the
        // empty query; the related-message row is hidden here as well.
        searchDeleteBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                search.setText("");
                relatedMsgLayout.setVisibility(View.GONE);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Cancel hides the keyboard, removes the search layout and starts the slide-back,
                // whose end clears the adapter.
                hideKeyboard(inputManager);
                container.removeView(searchView);
                slideAnimator.start();
            }
        });

        resultList.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // A touch down on the list while the query is blank closes the overlay and
                // consumes the event; with text present, touches pass through to the list.
                if (event.getAction() == MotionEvent.ACTION_DOWN
                    && search.getText().toString().trim().isEmpty()) {
                    hideKeyboard(inputManager);
                    container.removeView(searchView);
                    slideAnimator.start();
                    return true;
                }
                return false;
            }
        });


        resultList.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                                        final long id) {
                    listener.onResultClick(parent, view, position, id);
                }
            });

        resultList.setOnItemLongClickListener(
            new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    listener.onResultLongClick(parent, view, position, id);
                    // Returning true consumes the long press, so no item click follows it.
                    return true;
                }
            });

        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
                switch (scrollState) {
                    // Starting a drag hides the keyboard so the list has more room.
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        hideKeyboard(inputManager);
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // On a refreshable list that has stopped at the bottom with no more
                        // results to load, a toast is shown.
                        if (isRefreshable && !hasMore && !resultList.canScrollVertically(1)) {
                            CommonUtils.showReusableToast(R.string.pull_latest);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(final AbsListView absListView, final int i, final int i1, final int i2) {

            }
        });

        // staffsLayout is set only when staff search is enabled; tapping it starts the staff
        // directory search.
        if (staffsLayout != null) {
            staffsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    searchStaff();
                }
            });
        }
    }

    /**
     * Removes the search layout if present and starts the slide-back if one was prepared; safe to
     * call before the overlay was ever opened.
     */
    public void dismissSearch() {
        if (container != null && searchView != null) {
            container.removeView(searchView);
        }
        if (slideAnimator != null) {
            slideAnimator.start();
        }
    }

    /**
     * Uses search's window token, so it must run only after setUpSearchView has created the field.
     */
    void hideKeyboard(final InputMethodManager manager) {
        if (manager != null) {
            manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }

    /**
     * The delete button is visible exactly when the field holds at least one character.
     */
    void enableDeleteBt() {
        if (search.length() > 0) {
            searchDeleteBt.setVisibility(View.VISIBLE);
        } else {
            searchDeleteBt.setVisibility(View.GONE);
        }
    }

    // ****************** global search begin*****************
    final SearchListener globalSearchListener = new SearchListener() {
        // Latest query recorded by the debounce task through onSearchError; onSearchUpdate
        // compares incoming results against it.
        String currentQuery;

        /** 搜索完成*/
        @Override
        public void onSearchResult(final String query,
                                   final SparseArray<HashMap<String, String>> matcher,
                                   final UnifiedSearchReport.SearchProcess searchProcess) {
            // Results are expected through onSearchUpdate; this path only logs an error.
            final String methodName = "onGlobalSearchFinish";
            LogUtil.e("SearchListView", methodName + " call wrong method");
        }

        /** 搜索更新*/
        @Override
        public void onSearchUpdate(final String query,
                                   final SparseArray<HashMap<String, String>> matcher) {
            // Posted to the main thread because it changes views and the adapter.
            HiApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (startGlobalSearch && resultList != null) {
                        globalSerachMatcher = matcher;

                        // A non-empty matcher shows the opaque background and hides the hint.
                        // Otherwise the condition holds exactly when currentQuery is non-empty,
                        // whatever its script, and then the hint line is shown on the opaque
                        // background; an empty query gives the transparent background and no hint.
                        if (globalSerachMatcher != null && (globalSerachMatcher.size() > 0)) {
                            resultList.setBackgroundColor(activity.getResources()
                                .getColor(R.color.color_background));
                            searchHint.setVisibility(View.GONE);
                        } else {
                            boolean isChinese = CommonUtils.containsCjk(currentQuery);
                            final int length = currentQuery.length();
                            if ((isChinese && length > 0) || (!isChinese) && length > 0) {
                                resultList.setBackgroundColor(activity.getResources()
                                    .getColor(R.color.color_background));
                                searchHint.setVisibility(View.VISIBLE);
                            } else {
                                resultList.setBackgroundColor(activity.getResources()
                                    .getColor(R.color.search_transparent_bg));
                                searchHint.setVisibility(View.GONE);
                            }
                        }
                        // Results for an older query are dropped; the check ignores case, so
                        // results for "Ab" are accepted while currentQuery is "ab", but results
                        // for "a" are not.
                        if (query.equalsIgnoreCase(currentQuery)) {
                            if (globalSearchAdapter == null) {
                                globalSearchAdapter = new GlobalSearchAdapter(activity, globalSerachMatcher);
                                // compactMode is applied only when the adapter is created here;
                                // adapters created by the file or staff paths do not receive it.
                                globalSearchAdapter.setCompactMode(compactMode);
                                resultList.setAdapter(globalSearchAdapter);
                            } else {
                                globalSearchAdapter.setMatcher(globalSerachMatcher);
                            }

                            resetListViewFooter();
                            // Pull-down refresh follows isRefreshable alone on this path, unlike
                            // searchResultUpdate, which also compares counts.
                            listViewRefreshAble(isRefreshable);

                            // With staff search on, the matching result ends the global search
                            // phase so refreshSearchHint can decide on the hint line from the
                            // staff state.
                            if (staffSearchEnabled) {
                                isGlobalSearching = false;

                                refreshSearchHint();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onSearchError(final String query) {
            currentQuery = query;
        }
    };

    public SearchListener getGlobalSearchListener() {
        return globalSearchListener;
    }

    public boolean getSearchShown() {
        return searchShown;
    }

    public void setSearchShown(final boolean s) {
        searchShown = s;
    }

    /**
     * Forwards a key event to the search field once it exists; ignored before the overlay has been
     * set up.
     */
    public void dispatchKey(final KeyEvent keyEvent) {
        if (search != null) {
            search.dispatchKeyEvent(keyEvent);
        }
    }
    // ****************** global search end*****************

    // ****************** staff search begin*****************

    public void setCancelVisible(final boolean cv) {
        // Takes effect on the next setUpSearchView.
        cancelVisible = cv;
    }

    public void setStaffSearchEnabled(final Boolean value) {
        // The argument is unboxed, so it must not be null; takes effect on the next opening.
        staffSearchEnabled = value;
    }

    public void setBottomMarginEnabled(final Boolean value) {
        bottomMarginEnabled = value;
    }

    /**
     * First tap: clears staffSearchNeeded and hides the staff row, returning early if there is no
     * staff row. Without a ready login, the flag is set again and a toast asks the user to log in.
     * A forced updateStaffSearch then runs; when the flag stayed cleared and the query has at
     * least 2 characters, it starts the directory search.
     */
    public void searchStaff() {
        StatEventReportUtil.reportGlobalSearchStaff();
        if (staffSearchNeeded) {
            staffSearchNeeded = false;
            if (staffsLayout == null) {
                return;
            }
            staffsLayout.setVisibility(View.GONE);
        }

        if (HiApplication.getAppStatus2() != HiApplication.AppStatus.LOGIN_READLY) {
            staffSearchNeeded = true;
            Toast.makeText(activity, com.baidu.hi.R.string.please_login_to_search, Toast.LENGTH_LONG).show();
        }

        updateStaffSearch(true);
    }

    @MainThread
    void updateStaffSearch(final boolean isForce) {
        if (globalSearchAdapter != null && globalSearchAdapter.hasStaffResults()) {
            staffSearchNeeded = false;
        }
        if (!staffSearchNeeded && !isForce) {
            return;
        }
        if (search == null) {
            return;
        }
        if (AccountUtil.getInstance().getCorpId() <= 0) {
            return;
        }

        final String query = search.getText().toString();
        if (staffsNoResultLayout != null) {
            staffsNoResultLayout.setVisibility(View.GONE);
        }

        if (!staffSearchNeeded || (query.length() < 2)) {
            if (query.length() < 2) {
                if (staffsLayout != null) {
                    staffsLayout.setVisibility(View.GONE);
                }

                if (staffsProgressLayout != null) {
                    staffsProgressLayout.setVisibility(View.GONE);
                }

                showStaffResults(null, 0, new ArrayList<ContactEntity>());
            } else {
                searchStaffDirectory(query);
            }

            return;
        }

        if (staffsLayout != null) {
            if (CorpLogic.getInstance().hasCurrentCorp()) {
                searchHint.setVisibility(View.GONE);
                staffsLayout.setVisibility(View.VISIBLE);
            } else {
                staffsLayout.setVisibility(View.GONE);
            }
        }
        if (staffsProgressLayout != null) {
            staffsProgressLayout.setVisibility(View.GONE);
        }
    }

    @MainThread
    private void searchStaffDirectory(final String query) {
        setStaffLoading(true);
        if (staffSearchTimer != null) {
            staffSearchTimer.cancel();
        }
        if (query == null || query.length() < 2) {
            return;
        }

        staffSearchTimer = new DelayedTask(new Runnable() {
            @Override
            public void run() {
                CorpuserSearchLogic.getInstance().searchCorpusersBasic(query, new PagedSearchCallback() {
                    @Override
                    public void onSearchResult(final String query, final List staffs, final int numberBuddies,
                                                final int numberStaffs) {
                        // Callback results are moved to the UI thread because showStaffResults
                        // changes views.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null list is reported as 0 staff and goes down the
                                // empty-result path.
                                showStaffResults(query, (staffs == null ? 0 : staffs.size()), staffs);
                            }
                        });
                    }

                    @Override
                    public void onSearchFailed(final String query, final int errorCode, final int toast,
                                               final int numberBuddies, final int numberStaffs) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Code 444 only clears staff results. The first group also marks
                                // staff search as needed again and re-runs a non-forced update so
                                // the tap row returns, with a toast when a positive string id is
                                // given. 18010 and 18011 open the corp authorisation page before
                                // doing the same reset. Any other code changes nothing.
                                switch (errorCode) {
                                    case 444:
                                        showStaffResults(null, 0, null);
                                        break;

                                    case 18000:
                                    case 18001:
                                    case 18002:
                                    case 18050:
                                    case 180100:
                                        showStaffResults(null, 0, null);
                                        staffSearchNeeded = true;
                                        updateStaffSearch(false);
                                        if (toast > 0) {
                                            Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    case 18010:
                                    case 18011:
                                        CorpLogic.getInstance().gotoAuthPage(activity);
                                        showStaffResults(null, 0, null);
                                        staffSearchNeeded = true;
                                        updateStaffSearch(false);
                                        break;
                                    default:
                                        break;
                                }

                            }
                        });
                    }
                });
            }
        }, 500);
    }

    /**
     * Needs the staff views created by setUpSearchView with staff search enabled. Loading hides
     * the no-result row and the hint line and spins the icon; not loading stops the spin and hides
     * the progress row.
     */
    private void setStaffLoading(final boolean value) {
        staffLoading = value;
        if (value) {
            staffsNoResultLayout.setVisibility(View.GONE);
            searchHint.setVisibility(View.GONE);

            staffsProgressLayout.setVisibility(View.VISIBLE);
            // Any previous rotation is cancelled first so repeated calls do not stack animations.
            final Animation oldAnimation = staffsProgressIcon.getAnimation();
            if (oldAnimation != null) {
                oldAnimation.cancel();
            }

            // One full turn around the icon's centre every 1000 ms at constant speed, repeated
            // until cancelled.
            final Animation animation = new RotateAnimation(0f, 360f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
            animation.setDuration(1000);
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setInterpolator(new LinearInterpolator());

            staffsProgressIcon.setAnimation(animation);
            animation.start();
        } else {
            final Animation oldAnimation = staffsProgressIcon.getAnimation();
            if (oldAnimation != null) {
                oldAnimation.cancel();
            }

            staffsProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the spinner, then handles two cases. An empty or null list installs an empty staff
     * block and may show the no-result row. A non-empty list is converted to adapter entries, but
     * only if query still equals the field's text exactly.
     */
    void showStaffResults(final String query, final int numberStaffs, final List<ContactEntity> staffs) {
        setStaffLoading(false);

        if (staffs == null || staffs.size() == 0) {
            if (resultList != null) {
                SparseArray<HashMap<String, String>> staff = new SparseArray<HashMap<String, String>>(6);
                if (globalSearchAdapter == null) {
                    globalSearchAdapter = new GlobalSearchAdapter(activity, globalSerachMatcher);
                    // An adapter created on this empty path has setShowLocalResults(false) called
                    // on it, unlike the one built below for real staff results.
                    globalSearchAdapter.setShowLocalResults(false);
                    resultList.setAdapter(globalSearchAdapter);
                    globalSearchAdapter.setStaffResults(staff);
                } else {
                    globalSearchAdapter.setStaffResults(staff);
                }

                // The no-result row is shown only when the adapter still holds other results and
                // the field, if shown, has at least 2 characters; otherwise it is hidden.
                if (!globalSearchAdapter.isResultEmpty()) {
                    final String searchText = (search != null && search.isShown()) ? search.getText().toString() : "";
                    if (searchText.length() < 2) {
                        if (staffsNoResultLayout != null) {
                            staffsNoResultLayout.setVisibility(View.GONE);
                        }
                    } else {
                        if (staffsNoResultLayout != null) {
                            staffsNoResultLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            refreshSearchHint();
            return;
        }

        if (resultList == null || search == null) {
            return;
        }
        final String searchText = search.getText().toString();
        // Exact, case-sensitive match: results for "zh" are dropped once the field reads "zha".
        if (!query.equals(searchText)) {
            return;
        }

        // Staff entries use keys starting at 18502: a header entry of type type_staffs_divide
        // carrying the total count, then one entry per person at 18502 plus i from 1. Example: 3
        // people give keys 18502, 18503, 18504 and 18505.
        final SparseArray<HashMap<String, String>> staffResult
            = new SparseArray<HashMap<String, String>>(6);
        HashMap<String, String> staffmap = new HashMap<String, String>();
        staffmap.put("match_TYPE", "type_staffs_divide");
        staffmap.put("max_result_count", String.valueOf(numberStaffs));
        staffResult.put(18502, staffmap);
        int i = 1;
        for (final ContactEntity record : staffs) {
            staffmap = new HashMap<String, String>();
            staffmap.put("name", record.getName());
            staffmap.put("dept", record.getDept());
            staffmap.put("email", record.getEmail());
            staffmap.put("hi", record.getHiNumber());
            staffmap.put("mobile", record.getMobile());
            staffmap.put("phone", record.getPhone());
            staffmap.put("seatNumber", record.getSeatNumber());
            staffmap.put("username", record.getUserName());
            staffmap.put("uid", String.valueOf(record.getUid()));
            staffmap.put("headUrl", record.getHeadUrl());
            staffmap.put("match_keywords", query);
            staffmap.put("match_TYPE", "type_staffs");
            staffResult.put(i + 18502, staffmap);
            i++;
        }

        if (globalSearchAdapter == null) {
            globalSearchAdapter = new GlobalSearchAdapter(activity, globalSerachMatcher);
            resultList.setAdapter(globalSearchAdapter);
            globalSearchAdapter.setStaffResults(staffResult);
        } else {
            globalSearchAdapter.setStaffResults(staffResult);
        }

        refreshSearchHint();
    }

    /**
     * Sets whether the hint line shows. While a global search is in flight it only hides the staff
     * no-result row. While staff search is loading or still needs a tap and a current corp exists,
     * a one-character query shows the hint only when there are no results, and any other length
     * hides it. Otherwise any non-empty query with no adapter or empty results shows it.
     */
    void refreshSearchHint() {
        if (isGlobalSearching) {
            if (staffsNoResultLayout != null) {
                staffsNoResultLayout.setVisibility(View.GONE);
            }
            return;
        } else if (staffLoading || staffSearchNeeded) {
            if (CorpLogic.getInstance().hasCurrentCorp()) {
                String searchText = search.getEditableText().toString();
                if (searchText.length() == 0) {
                    searchHint.setVisibility(View.GONE);
                } else if (searchText.length() == 1) {
                    if (globalSearchAdapter == null) {
                        searchHint.setVisibility(View.VISIBLE);
                    } else {
                        if (globalSearchAdapter.isResultEmpty()) {
                            searchHint.setVisibility(View.VISIBLE);
                        } else {
                            searchHint.setVisibility(View.GONE);
                        }
                    }
                } else {
                    searchHint.setVisibility(View.GONE);
                }
                return;
            }
        }

        // Fallback: example "abc" with an adapter holding no results shows the hint; empty text
        // always hides it.
        if (search != null) {
            final String searchText = search.getEditableText().toString();
            if (searchText.length() == 0) {
                searchHint.setVisibility(View.GONE);
            } else if (globalSearchAdapter == null) {
                searchHint.setVisibility(View.VISIBLE);
            } else if (globalSearchAdapter.isResultEmpty()) {
                searchHint.setVisibility(View.VISIBLE);
            } else {
                searchHint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes only after setUpSearchView has run and the slide-back animator exists; otherwise it
     * does nothing.
     */
    public void closeSearch() {
        if (resultList != null && slideAnimator != null) {
            resultList.setBackgroundColor(activity.getResources().
                getColor(R.color.search_transparent_bg));
            container.removeView(searchView);
            slideAnimator.start();
        }
    }

    /**
     * No effect before the overlay is set up; otherwise shows the related-message row with the
     * given text.
     */
    public void setRelatedMsg(final String text) {
        if (relatedMsgLayout == null || relatedMsg == null) {
            return;
        }
        relatedMsgLayout.setVisibility(View.VISIBLE);
        relatedMsg.setVisibility(View.VISIBLE);
        relatedMsg.setText(text);
    }

    /**
     * Results whose query no longer matches the field, or that arrive without a list, only hide
     * the hint and related rows. numberFiles above 0 shows the related-message row. With no files,
     * any non-empty query shows the hint and an empty query gives the transparent background. Null
     * or empty files become an empty array with count 0.
     */
    public void showGlobalResults(final String query, final int numberFiles, final SparseArray<HashMap<String,
        String>> files) {
        String searchText = search != null ? search.getText().toString() : "";
        if (!searchText.equals(query) || resultList == null) {
            searchHint.setVisibility(View.GONE);
            relatedMsgLayout.setVisibility(View.GONE);
            return;
        }
        if (numberFiles > 0) {
            resultList.setBackgroundColor(activity.getResources()
                .getColor(R.color.color_background));
            searchHint.setVisibility(View.GONE);
            relatedMsgLayout.setVisibility(View.VISIBLE);
        } else {
            boolean isChinese = CommonUtils.containsCjk(query);
            final int length = query.length();
            if ((isChinese && length > 0) || (!isChinese) && length > 0) {
                resultList.setBackgroundColor(activity.getResources()
                    .getColor(R.color.color_background));
                searchHint.setVisibility(View.VISIBLE);
                relatedMsgLayout.setVisibility(View.GONE);
            } else {
                resultList.setBackgroundColor(activity.getResources()
                    .getColor(R.color.search_transparent_bg));
                searchHint.setVisibility(View.GONE);
                relatedMsgLayout.setVisibility(View.GONE);
            }
        }
        if (files == null || files.size() == 0) {
            searchResultUpdate(0, new SparseArray<HashMap<String, String>>(6));
        } else {
            searchResultUpdate(numberFiles, files);
        }
    }

    /**
     * Scans the current results for the first entry whose fid equals the argument, marks it as
     * downloaded and stops, then redraws the list.
     */
    public void markDownloaded(final String fid) {
        if (globalSearchAdapter == null) {
            return;
        }
        SparseArray<HashMap<String, String>> searchResult = globalSearchAdapter.getResultMatcher();
        HashMap<String, String> temp;

        for (int i = 0; i < searchResult.size(); i++) {
            temp = searchResult.valueAt(i);
            if (temp.get("fid").equals(fid)) {
                temp.put("alreadyDownload", "1");
                break;
            }
        }
        globalSearchAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the first entry whose fid matches, then either updates the count message and the
     * adapter, or hides the message and clears the adapter when none remain. Example: 5 file
     * results minus one shows the count text for 4.
     */
    public void removeFileResult(final String tid) {
        if (globalSearchAdapter == null) {
            return;
        }
        SparseArray<HashMap<String, String>> temp = globalSearchAdapter.getResultMatcher();
        for (int i = 0; i < temp.size(); i++) {
            if (temp.valueAt(i).get("fid").equals(tid)) {
                temp.removeAt(i);
                break;
            }
        }
        if (temp.size() > 0) {
            setRelatedMsg(activity.getString(R.string.file_search_result_count, temp.size()));
            globalSearchAdapter.replaceResults(temp);
        } else {
            relatedMsgLayout.setVisibility(View.GONE);
            globalSearchAdapter.clear();
        }
    }

    /**
     * Creates or updates the shared adapter with the file results, stops the footer indicators,
     * and enables pull-down refresh only while fewer rows are loaded than numberFiles. Example: 20
     * rows of 45 enables it and sets hasMore true; 45 of 45 disables it and sets hasMore false.
     */
    private void searchResultUpdate(final int numberFiles, final SparseArray<HashMap<String,
        String>> files) {
        if (resultList != null) {
            if (globalSearchAdapter == null) {
                globalSearchAdapter = new GlobalSearchAdapter(activity, files);
                resultList.setAdapter(globalSearchAdapter);
            } else {
                globalSearchAdapter.updateResults(files);
            }
        }
        resetListViewFooter();
        listViewRefreshAble(isRefreshable && globalSearchAdapter.getCount() < numberFiles);
        refreshSearchHint();
        hasMore = !(globalSearchAdapter.getCount() >= numberFiles);
    }

    /**
     * Sets both the deferred and the immediate pull-down refresh switches on the list to the same
     * value.
     */
    void listViewRefreshAble(final boolean visible) {
        if (resultList != null) {
            resultList.setPullDownRefreshEnable(visible);
            resultList.setPullDownRefreshEnableImmediate(visible);
        }
    }

    /**
     * Stops any running refresh and load-more indicators, so a new page of results does not leave
     * a spinner in the footer.
     */
    public void resetListViewFooter() {
        if (resultList != null) {
            resultList.stopRefresh();
            resultList.stopLoadMore();
        }
    }

    /**
     * Set only by searchResultUpdate; read by the scroll listener to decide whether to show the
     * end-of-results toast.
     */
    boolean hasMore;
    boolean compactMode;

    /**
     * Only adapters created in onSearchUpdate receive this mode, and only after it has been set.
     */
    public void setCompactMode(final boolean mode) {
        compactMode = mode;
    }
}
