/*
 * Turns a list into one that asks a listener for more items when pulled up at its end, and for a
 * refresh when released after a downward move at the top, all of it active only in mode 5. In that
 * mode initView adds a SimplePullRefreshHeader as a footer; onScroll records whether the top or
 * the end is in view, onTouchEvent stretches the footer by the finger's upward travel and decides
 * on release, and a Scroller in computeScroll animates the footer's height back. The loadingMore
 * flag lets one load run until stopLoadMore, and updateState tells the listener only when the
 * state changes. Built with attributes in mode 5, the list keeps loading off until
 * setPullDownRefreshEnable(true).
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Scroller;

import com.baidu.hi.R;

/**
 * A list that loads more when pulled up at its end: a footer below the last item stretches with
 * the pull, and releasing it (or resting at the end) asks the listener for more.
 */
public class PullRefreshListViewFooter extends BaseListView implements AbsListView.OnScrollListener {

    /** Footer state: pulled less than its height. */
    static final int STATE_NORMAL = 0;
    /** Footer state: pulled beyond its height, or loading. */
    static final int STATE_READY = 1;

    /** A finger move of 1.8 px stretches the footer by 1 px. */
    private static final float RATIO = 1.8f;
    /**
     * Milliseconds the footer takes to animate back in recoverHeight.
     */
    private static final int SCROLL_DURATION = 400;

    /**
     * Receives refresh, load-more and footer-state events; the other interface is adapted to this
     * one.
     */
    public interface PullRefreshListener {

        void onRefresh();

        void onLoadMore();

        void onStateChanged(int state);
    }

    public interface PullRefreshListViewListener {

        void onRefresh();

        void onStateChanged(int state);

        void loadMore();
    }

    /**
     * Exists only in mode 5, where it is added below the items.
     */
    public SimplePullRefreshHeader footer;
    /**
     * The footer's spinner; null outside mode 5, so setPullDownRefreshEnable then only sets the
     * flags.
     */
    private View progressBar;
    /**
     * Resting height in px; pulling past it makes the state READY, and a load in progress holds
     * the footer at it.
     */
    public int footerHeight;
    private Scroller scroller;
    private PullRefreshListener listener;
    private OnScrollListener scrollListener;
    private final int mode;
    /**
     * -1 means no Y is known for the current gesture; onTouchEvent then takes the incoming event's
     * Y.
     */
    private float lastY = -1f;
    /**
     * The last move's vertical change, positive downwards; read after release to tell a pull up
     * from a pull down, and by onScrollStateChanged.
     */
    private float deltaY = 0f;
    private boolean pullEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean loadMoreImmediate = true;
    private boolean loadingMore = false;
    private boolean refreshing = false;
    /**
     * atBottom and atTop are updated in onScroll, and only in mode 5.
     */
    private boolean atBottom = false;
    private boolean atTop = false;
    /**
     * True while the scroller drives the footer height; computeScroll clears it once the scroller
     * is done.
     */
    private boolean scrollingBack = false;
    /**
     * -1 so that the first updateState always notifies the listener.
     */
    private int state = -1;

    public PullRefreshListViewFooter(Context context, AttributeSet attrs, int mode) {
        super(context, attrs);
        this.mode = mode;
        if (isInEditMode()) {
            return;
        }
        initView(context);
        // Only this attribute path turns loading off; a list built without attributes starts with
        // it on.
        if (attrs != null && mode == 5) {
            int bgRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "pullHeaderBg", -1);
            if (bgRes > -1) {
                footer.setBg(context.getResources().getColor(bgRes));
            }
            // Load-more stays off until the caller turns it on.
            setPullDownRefreshEnable(false);
        }
    }

    @Override
    protected void initView(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        super.setOnScrollListener(this);
        if (mode == 5) {
            footer = new SimplePullRefreshHeader(context, true);
            progressBar = footer.findViewById(R.id.simple_header_progressbar);
            addFooterView(footer, null, false);
            footerHeight = context.getResources().getDimensionPixelSize(R.dimen.px_45);
        }
    }

    @Override
    protected void initParam(Context context) {
    }

    @Override
    protected void initHandler() {
    }

    @Override
    protected void initListener(Context context) {
    }

    public void setPullRefreshListViewListener(PullRefreshListener l) {
        this.listener = l;
    }

    public void setPullRefreshListViewListener(final PullRefreshListViewListener l) {
        // A null listener clears the field rather than wrapping null.
        this.listener = l == null ? null : new PullRefreshListener() {
            @Override
            public void onRefresh() {
                l.onRefresh();
            }

            @Override
            public void onLoadMore() {
                l.loadMore();
            }

            @Override
            public void onStateChanged(int state) {
                l.onStateChanged(state);
            }
        };
    }

    /**
     * Turns pulling and loading more on or off; off hides the spinner.
     */
    public void setPullDownRefreshEnable(boolean enable) {
        pullEnabled = enable;
        // One switch drives both flags.
        loadMoreEnabled = enable;
        if (progressBar == null) {
            return;
        }
        if (!enable) {
            // The spinner is hidden 400 ms later, not at once; turning the flags back on does not
            // show it again.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }, 400);
        }
    }

    /**
     * Whether a pull or resting at the end asks for more at once; turning it on puts the footer
     * back.
     */
    public void setPullDownRefreshEnableImmediate(boolean enable) {
        // With this off, startLoadMore still sets loadingMore but neither sets READY nor notifies,
        // so stopLoadMore is still needed before the next load.
        loadMoreImmediate = enable;
        if (enable && mode == 5) {
            updateState(STATE_NORMAL);
            recoverHeight();
        }
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * Ends the refresh that a pull at the top started.
     */
    public void stopRefresh() {
        refreshing = false;
    }

    /**
     * Ends loading more: the footer goes back and another load may start.
     */
    public void stopLoadMore() {
        // The footer is reset only when a load was running in mode 5; the flag is cleared in every
        // case.
        if (loadingMore && mode == 5) {
            loadingMore = false;
            updateState(STATE_NORMAL);
            recoverHeight();
        }
        loadingMore = false;
    }

    private void updateState(int newState) {
        if (footer != null) {
            footer.setState(newState);
        }
        // The footer is redrawn with every state, but the listener hears only changes.
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.onStateChanged(newState);
            }
        }
    }

    private void moveFooter(float delta) {
        // Adds delta to the current height; a negative delta shrinks the footer.
        footer.setVisiableHeight((int) delta + footer.getVisiableHeight());
        if (pullEnabled && !loadingMore) {
            // The state follows the height only while not loading: with footerHeight 90, height
            // 100 gives READY and 80 gives NORMAL; with load-more off it stays NORMAL.
            updateState(loadMoreEnabled && footer.getVisiableHeight() > footerHeight ? STATE_READY : STATE_NORMAL);
        }
    }

    private void recoverHeight() {
        if (footer == null) {
            return;
        }
        int visibleHeight = footer.getVisiableHeight();
        // Nothing to do when the footer is hidden, or when it is loading and no taller than
        // footerHeight, so a loading footer is left as it is.
        if (visibleHeight == 0 || (loadingMore && visibleHeight <= footerHeight)) {
            return;
        }
        scrollingBack = true;
        // Animates to footerHeight while loading, else to 0; e.g. height 150 while loading with
        // footerHeight 90 scrolls by -60 over 400 ms.
        scroller.startScroll(0, visibleHeight, 0, (loadingMore ? footerHeight : 0) - visibleHeight, SCROLL_DURATION);
        invalidate();
    }

    /**
     * Starts loading more, once until {@link #stopLoadMore()}.
     */
    private void startLoadMore() {
        if (!loadMoreEnabled || loadingMore) {
            return;
        }
        loadingMore = true;
        // loadingMore is set even when nobody is told, so later pulls still wait for stopLoadMore.
        if (listener != null && loadMoreImmediate) {
            updateState(STATE_READY);
            listener.onLoadMore();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Covers a gesture whose ACTION_DOWN was not seen after lastY was reset.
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
                // Raw Y grows downwards, so an upward finger move gives a negative delta.
                deltaY = newY - lastY;
                lastY = newY;
                // The footer changes only when it is already out or the finger moves up at the
                // end; with RATIO 1.8, a 36 px upward move adds 20 px.
                if (mode == 5 && pullEnabled && atBottom && (footer.getVisiableHeight() > 0 || deltaY < 0)) {
                    moveFooter(-deltaY / RATIO);
                }
                break;
            default:
                // Every action other than down and move ends the gesture and decides what follows.
                lastY = -1f;
                if (mode == 5) {
                    // A refresh starts only when the last move was downwards with the first item
                    // at the top, and not again until stopRefresh.
                    if (getFirstVisiblePosition() == 0 && atTop && !refreshing && deltaY > 0) {
                        refreshing = true;
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    // The count includes the footer row; e.g. a count of 20 with last visible
                    // position 19 gives 1, so the end is in view.
                    int dataCount = getAdapter() == null ? -1 : getAdapter().getCount();
                    if (dataCount - getLastVisiblePosition() < 2) {
                        // An upward last move starts a load and settles the footer; otherwise a
                        // visible footer ends any load.
                        if (deltaY < 0) {
                            startLoadMore();
                            recoverHeight();
                        } else if (footer.getVisibility() == View.VISIBLE) {
                            stopLoadMore();
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        if (isInEditMode()) {
            return;
        }
        // Only a scroll started by recoverHeight moves the footer.
        if (scroller.computeScrollOffset()) {
            if (scrollingBack && footer != null) {
                footer.setVisiableHeight(scroller.getCurrY());
                postInvalidate();
            }
        } else {
            scrollingBack = false;
        }
        super.computeScroll();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
        // Needs a non-empty list whose last position, footer included, is on screen.
        boolean lastShown = view.getCount() > 0 && view.getLastVisiblePosition() >= view.getCount() - 1;
        // Resting at the end asks for more, unless the last move was downwards.
        if (scrollState == SCROLL_STATE_IDLE && mode == 5 && lastShown && deltaY <= 0) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        if (mode == 5) {
            atTop = firstVisibleItem == 0;
            // Allows one row short of the end: with 20 items, first 10 and 9 visible gives 19 >=
            // 19.
            atBottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
        }
    }
}
