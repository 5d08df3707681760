/*
 * A ListView with a pull-up footer that asks a listener to load more data at the bottom and to
 * refresh at the top. All of this depends on mode 5, because only then is a
 * SimplePullRefreshHeader built and added as the footer. Touch moves grow the footer, and a
 * release either starts a load or settles it, with a Scroller animating its height in
 * computeScroll. The view registers itself as its own scroll listener, forwards each event to the
 * caller's listener and tracks top and bottom positions for the touch code.
 */
package com.baidu.hi.location.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.baidu.hi.baiduhilocationlib.R;
import com.baidu.hi.utils.LogUtil;

/**
 * Description: 支持上拉加载的列表.
 */
public class PullRefreshListViewFooter extends BaseListView implements AbsListView.OnScrollListener {

    /**
     * Added as a footer view despite its type name; null unless mode is 5.
     */
    public SimplePullRefreshHeader header;
    private View progressBar;
    /**
     * Footer height in pixels from the px_45 dimension: a drag past it marks the footer READY, and
     * recoverHeight settles the footer to it.
     */
    public int headerHeight;
    private Scroller mScroller;
    private OnPullRefreshListener listener;
    private AbsListView.OnScrollListener mScrollListener;
    private float lastY = -1f;
    private boolean pullDownEnabled = true;// 默认下拉刷新可用
    private boolean refreshEnabled;
    int footerDelay = 200;
    /**
     * Set by the first refresh on release at the top and never cleared in this class, so onRefresh
     * fires at most once per view.
     */
    private boolean refreshing2 = false;
    private int mode = 1;

    public PullRefreshListViewFooter(Context context, AttributeSet attrs, int mode) {
        super(context, attrs);
        this.mode = mode;
        refreshEnabled = true;
        if (this.isInEditMode()) {
            return;
        }
        // Views are built after mode is stored, since initViews only builds the footer for mode 5,
        // and attributes are read after that because they style that footer.
        initViews(context);
        readAttributes(attrs, context);
    }


    private void readAttributes(AttributeSet attrs, Context context) {
        if (attrs != null) {
            int resId = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res-auto", "pullTip", -1);
            int pullHeaderBgRes = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res-auto", "pullHeaderBg", -1);

            // The pullHeaderBg resource is read as a colour and applied only in mode 5, where
            // header exists.
            if (pullHeaderBgRes > -1 && mode == 5) {
                header.setBg(context.getResources().getColor(pullHeaderBgRes));
            }

            // Mode 5 starts with drag and load-more off until setPullDownRefreshEnable(true) is
            // called.
            if (mode == 5) {
                setPullDownRefreshEnable(false);
            }

        }
    }

    private void initViews(Context context) {
        mScroller = new Scroller(context, new DecelerateInterpolator());

        // Registers through super because the overridden setOnScrollListener only stores the
        // caller's listener, which this class forwards to.
        super.setOnScrollListener(this);

        if (mode == 5) {
            header = new SimplePullRefreshHeader(context, true);

            progressBar = header.findViewById(R.id.simple_header_progressbar);

            addFooterView(header);
            headerHeight = context.getResources().getDimensionPixelSize(R.dimen.px_45);
        }


    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    /**
     * 设置下拉刷新可用性
     */
    public void setPullDownRefreshEnable(boolean enable) {
        // Turns footer drag and load-more on or off together. Disabling hides the progress bar
        // after 400 ms in mode 5, or 200 + 400 = 600 ms otherwise; enabling shows it at once, but
        // only outside mode 5.
        pullDownEnabled = enable;
        loadMoreEnabled = enable;
        if (!enable) { // disable, hide the content
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }, mode == 5 ? 400 : footerDelay + 400);
        } else {
            if (mode != 5 && progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 设置加载更多可用性
     */
    public void setRefreshEnableButPullDown(boolean enable) {
        loadMoreEnabled = enable;
        if (!enable) { // disable, hide the content
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }, mode == 5 ? 400 : footerDelay + 400);
        } else {
            if (mode != 5 && progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 设置是否立即触发加载更多
     */
    private boolean loadMoreImmediate = true;
    public void setPullDownRefreshEnableImmediate(boolean enable) {
        LogUtil.d("PullRefreshListViewFooter","UnreadMsgLocation::setPullDownRefreshEnableImmediate "+enable);
        // When false, reaching the bottom still sets loadingMore but neither calls onLoadMore nor
        // shows READY; turning it on in mode 5 resets the footer to NORMAL and animates it toward
        // headerHeight.
        loadMoreImmediate = enable;
        if (loadMoreImmediate && mode == 5)  {
            updateState(SimplePullRefreshHeader.NORMAL);
            LogUtil.d("SPECIFIC","stopRefresh--->pull down");
            recoverHeight();
        }
    }

    /**
     * Last state sent to the listener; -1 so the first updateState notifies.
     */
    private int state = -1;
    /**
     * True from the start of a load until clearLoadingMore; while set, drags leave the footer
     * state alone and no new load starts.
     */
    private boolean loadingMore = false;

    public void finishLoadingMore() {
        // Leaves loadingMore set; call clearLoadingMore afterwards, because calling it first would
        // make this method do nothing.
        if (loadingMore && mode == 5) {
            updateState(SimplePullRefreshHeader.NORMAL);
            recoverHeight();
        }
    }

    public void clearLoadingMore() {
        if (loadingMore) {
            loadingMore = false;
        }
    }

    public void setRefreshTime(String time) {

    }

    public interface OnPullRefreshListener {
        void onRefresh();

        void onLoadMore();

        void onStateChanged(int state);
    }

    public interface OnFooterScrollListener extends OnScrollListener {
        void onFooterScroll(View footer);
    }

    private void notifyFooterScrolled() {
        if (mScrollListener instanceof OnFooterScrollListener) {
            ((OnFooterScrollListener) mScrollListener).onFooterScroll(this);
        }
    }

    private boolean canRefresh = true;

    private void moveHeader(float deltaY) {
        if (mode == 5) {
            // Adds the scaled drag to the current footer height; setVisiableHeight clamps a
            // negative result to 0.
            int visibleHeight = (int) deltaY + header.getVisiableHeight();
            header.setVisiableHeight(visibleHeight);
            if (pullDownEnabled && !loadingMore) {
                // The footer turns READY once taller than headerHeight, e.g. 100 px against 90,
                // and back to NORMAL otherwise.
                if (loadMoreEnabled && header.getVisiableHeight() > headerHeight) {
                    updateState(SimplePullRefreshHeader.READY);
                } else {
                    updateState(SimplePullRefreshHeader.NORMAL);
                }
            }
        }
    }

    private boolean loadMoreEnabled = true;

    private void updateState(int state) {
        if (mode == 5 && header != null) {
            header.setState(state);
        }
        if (this.state != state) {
            this.state = state;

            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }

    private void recoverHeight() {
        int finalHeight = 0;
        int visibleHeight = 0;

        if (mode == 5) {
            visibleHeight = header.getVisiableHeight();
        }
        if (visibleHeight == 0) {
            return;
        }

        // refreshing and header isn't shown fully. do nothing.
        if (loadingMore && visibleHeight <= headerHeight) {
            return;
        }

        if (mode == 5) {
            finalHeight = headerHeight;
        }

        scrolling = SCROLL_AUTO;
        // Animates from the current height to headerHeight over 400 ms; e.g. 150 px with a
        // headerHeight of 90 scrolls by -60, and computeScroll applies each step.
        mScroller.startScroll(0, visibleHeight, 0, finalHeight - visibleHeight, 400);

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // -1 marks no tracked touch; the first event after a reset seeds lastY so the next move
        // measures from it.
        if (lastY == -1f) {
            lastY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                deltaY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                final float newY = ev.getRawY();
                // deltaY keeps only the latest move's change and is read again on release to tell
                // an upward finish (negative) from a downward one.
                deltaY = newY - lastY;
                lastY = newY;

                if (mode == 5) {
                    // the last item is showing, footer has shown or pull up.
                    if (pullDownEnabled && atBottom &&
                            (header.getVisiableHeight() > 0 || deltaY < 0)) {
                        // Upward finger motion is negative, so the sign is flipped to grow the
                        // footer, and RATIO damps it: a 36 px upward move adds 20 px.
                        moveHeader(-deltaY / RATIO);
                        notifyFooterScrolled();
                    }
                }

                break;
            default:

                lastY = -1f;
                int dataCount = -1;
                int firstVisibleItemName = getFirstVisiblePosition();
                int lastVisibleItemName = getLastVisiblePosition();
                if (getAdapter() != null) {
                    dataCount = getAdapter().getCount();
                }

                if (firstVisibleItemName == 0 && mode == 5) {
                    if (canRefresh) {
                        // atTop comes from onScroll; refreshing2 is set even without a listener,
                        // which still blocks later refreshes.
                        if (atTop && !refreshing2) {
                            refreshing2 = true;
                            if (listener != null && refreshEnabled) {
                                listener.onRefresh();
                                LogUtil.d("SPECIFIC","UnreadMsgLocation::ACTION_UP触发刷新");
                            }
                        }
                    }
                }

                if (mode == 5) {
                    // With a footer added, the adapter count includes it, so a count of 21 and
                    // last visible position 20 give 1 and count as the end.
                    if (dataCount - lastVisibleItemName < 2) {
                        if (deltaY < 0) {
                            // last item is showing. and header is shown or pull up.
                            if (loadMoreEnabled && !loadingMore) {
                                loadingMore = true;
                                if (listener != null && loadMoreImmediate) {
                                    updateState(SimplePullRefreshHeader.READY);
                                    listener.onLoadMore();
                                    LogUtil.d("SPECIFIC","UnreadMsgLocation::ACTION_UP触发刷新onMore");
                                }
                            }

                            recoverHeight();
                        } else {
                            // A downward or still release with the footer on screen ends the load:
                            // finishLoadingMore first, while loadingMore is still true, then
                            // clearLoadingMore.
                            if (header != null && (header.isShown() || header.getVisibility() == View.VISIBLE)) {
                                finishLoadingMore();
                                clearLoadingMore();
                            }
                        }
                    }
                }

                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if(isInEditMode()) {
            return;
        }

        if (mScroller.computeScrollOffset()) {
            // Each step copies the scroller's current Y into the footer height and posts another
            // invalidate so computeScroll runs again until the scroll ends.
            if (scrolling == SCROLL_AUTO) {
                if (mode == 5) {
                    header.setVisiableHeight(mScroller.getCurrY());
                } 
                postInvalidate();
                notifyFooterScrolled();
            }
        }

        super.computeScroll();
    }

    private float deltaY = 0f;
    private static final float RATIO = 1.8f;

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // The caller's listener is only stored; the list's real listener slot holds this view,
        // which forwards to it.
        mScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }

        // Computed fresh from the view and shadowing the field from onScroll: true when the last
        // visible position reaches count - 1, e.g. 9 of 10.
        boolean atBottom = false;
        if(view.getCount() > 0){
            atBottom = view.getLastVisiblePosition() >= view.getCount() - 1;
        }

        if (scrollState == SCROLL_STATE_IDLE &&
                mode == 5 && loadMoreEnabled) {
            // Idle at the bottom after an upward or no drag starts a load, calling onLoadMore
            // before marking the footer READY.
            if (atBottom && !loadingMore && deltaY <= 0) {
                loadingMore = true;
                if (listener != null && loadMoreImmediate) {
                    listener.onLoadMore();
                    updateState(SimplePullRefreshHeader.READY);
                    LogUtil.d("SPECIFIC","UnreadMsgLocation::onScrollStateChanged Scroll footer status 触发刷新");
                }
            }

        }
    }

    private boolean atBottom = false;
    private boolean atTop = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        if (mode == 5) {
            atTop = firstVisibleItem == 0;
        }

        if (mode == 5) {
            // Counts as bottom within one item of the end: first 5, visible 4 and total 10 give 9
            // >= 9.
            atBottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
        }
    }

    public void setPullRefreshListViewListener(OnPullRefreshListener l) {
        this.listener = l;
    }

    private int scrolling;
    private static final int SCROLL_AUTO = 1;

}
