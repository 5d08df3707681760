package com.baidu.hi.activities.album;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.hi.utils.LogUtil;

/**
 * The pager of the image previews. It leaves a drag to a zoomed image that can still move that
 * way, survives the pointer errors that pinching inside a pager can raise, and tells its listener
 * about the page selected and, once the pager comes to rest, about the page left (its image, tagged
 * "image#" + position, so that its zoom can be reset).
 */
public class ViewPagerGestureCompat extends ViewPager {
    private static final String TAG = "ViewPagerGestureCompat";

    public interface OnPageEventListener {
        void onPageSelected(int position);

        /**
         * The pager came to rest after leaving the page at position, whose image is view.
         */
        void onPageScrollStateChanged(ImageViewTouch view, int position);
    }

    private OnPageEventListener pageEventListener;
    private int currentPosition = -1;
    private int leftPosition = -1;
    private int scrollState = SCROLL_STATE_IDLE;

    public ViewPagerGestureCompat(Context context) {
        super(context);
        init();
    }

    public ViewPagerGestureCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (currentPosition != -1 && currentPosition != position) {
                    leftPosition = currentPosition;
                }
                currentPosition = position;
                if (pageEventListener != null) {
                    pageEventListener.onPageSelected(position);
                }
                // A page set without scrolling is left at once.
                if (scrollState == SCROLL_STATE_IDLE) {
                    reportLeftPage();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (state == SCROLL_STATE_IDLE) {
                    reportLeftPage();
                }
            }
        });
    }

    private void reportLeftPage() {
        if (leftPosition == -1) {
            return;
        }
        int left = leftPosition;
        leftPosition = -1;
        View view = findViewWithTag("image#" + left);
        if (pageEventListener != null && view instanceof ImageViewTouch) {
            pageEventListener.onPageScrollStateChanged((ImageViewTouch) view, left);
        }
    }

    public void setOnPageSelectedListener(OnPageEventListener listener) {
        pageEventListener = listener;
    }

    @Override
    public void setCurrentItem(int item) {
        if (currentPosition == -1) {
            currentPosition = item;
        }
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (currentPosition == -1) {
            currentPosition = item;
        }
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouch) {
            return ((ImageViewTouch) v).canScroll(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "onInterceptTouchEvent", e);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "onTouchEvent", e);
            return false;
        }
    }
}
