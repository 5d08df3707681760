/*
 * A ViewPager whose scrolling can be turned off: while scrollable is false, scrollTo requests are
 * dropped and the pager keeps its position.
 */
package com.baidu.hi.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MainActivityViewPager extends ViewPager {
    private boolean scrollable = true;

    public MainActivityViewPager(Context context) {
        super(context);
    }

    public MainActivityViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollAble(boolean scrollAble) {
        this.scrollable = scrollAble;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Checked on every call, so setScrollAble(false) takes effect at once, until it is set
        // back to true.
        if (scrollable) {
            super.scrollTo(x, y);
        }
    }
}
