/*
 * A ViewPager that calls OnScrollOverListener when a mostly horizontal leftward swipe is released
 * on the last page. All touch events still go to the normal paging.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollOverViewPager extends JazzyViewPager {
    private int downX;
    private int downY;

    private OnScrollOverListener listener = null;

    public ScrollOverViewPager(Context context) {
        super(context);
    }

    public ScrollOverViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // dX is positive for a leftward swipe; for example, a swipe from 300 to 250 with
                // 20 px of vertical drift gives dX 50, which passes both checks on the last page.
                int dX = downX - (int) event.getX();
                int dY = Math.abs(downY - (int) event.getY());
                downX = (int) event.getX();
                downY = (int) event.getY();
                PagerAdapter adapter = getAdapter();
                // Swiped further left on the last page
                if (adapter != null && getCurrentItem() == adapter.getCount() - 1 && dX > 10 && dX > dY) {
                    if (null != listener) {
                        listener.onScrollOver();
                    }
                }
                break;
            default:
                break;
        }
        // Notifying the listener does not consume the event, so paging still sees it.
        return super.onTouchEvent(event);
    }

    /**
     * Passing null stops the notifications.
     */
    public void setScrollOverListener(OnScrollOverListener scrollOverListener) {
        listener = scrollOverListener;
    }

    public interface OnScrollOverListener {
        void onScrollOver();
    }
}
