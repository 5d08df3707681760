/*
 * Shows a horizontal row of dots, one per page of a ViewPager, with the current page's dot
 * enabled. setViewPager registers this view as the pager's page-change listener and rebuilds the
 * dots from the adapter's count. onPageSelected then moves the enabled state through selectDot. A
 * touch on the row maps to a dot slot and asks the pager to switch pages, whose selection callback
 * updates selectedIndex. selectedIndex is -1 until a dot has been selected after a rebuild.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;

public class MedalsDetailIndicatorView extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnTouchListener {
    private ViewPager viewPager;
    private View[] dots;
    private int selectedIndex = -1;
    private int dotMargin;

    public MedalsDetailIndicatorView(final Context context) {
        this(context, null);
    }

    public MedalsDetailIndicatorView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MedalsDetailIndicatorView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        // When no FrameLayout params are set, including the null case during construction, the
        // view asks to fill its parent and sit at the bottom-start.
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            // Do nothing
        } else {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.START | Gravity.BOTTOM;
            setLayoutParams(params);
        }
    }

    public void setViewPager(final ViewPager viewPager) {
        // Detaches from the previous pager so it no longer drives these dots.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;

        // A null pager leaves the current dots in place.
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);

            int size = 0;
            final PagerAdapter pagerAdapter = viewPager.getAdapter();
            if (pagerAdapter != null) {
                // The count is read only here; pages added to the adapter later get no dots until
                // setViewPager runs again.
                size = pagerAdapter.getCount();
            }
            populateDots(getContext(), size);
        }
    }

    private void populateDots(final Context context, final int size) {
        removeDots();
        selectedIndex = -1;
        if (size > 0) {
            setOnTouchListener(this);
            final int dotSize = (int) CommonUtils.dimenToPx(TypedValue.COMPLEX_UNIT_DIP, 7.0f);
            dotMargin = (int) CommonUtils.dimenToPx(TypedValue.COMPLEX_UNIT_DIP, 5.0f);
            final LinearLayout.LayoutParams dotLayoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            dotLayoutParams.setMargins(dotMargin, 0, dotMargin, 0);
            // All dots share one params object: 7 dp square with 5 dp on each side.
            dots = new View[size];
            for (int i = 0; i < size; i++) {
                dots[i] = new View(context);
                dots[i].setBackgroundResource(R.drawable.chat_expressitem_dot_selector);
                dots[i].setLayoutParams(dotLayoutParams);
                dots[i].setEnabled(false);
                addView(dots[i]);
            }
            // selectedIndex is reset on repopulation, so selectDot enables the current page's dot.
            // Page 0 is also enabled here directly.
            if (viewPager.getCurrentItem() == 0) {
                dots[0].setEnabled(true);
            }
            setGravity(Gravity.CENTER_HORIZONTAL);
            selectDot(viewPager.getCurrentItem());
        }
    }

    private void removeDots() {
        removeAllViews();
    }

    /**
     * Relies on the children being exactly the dots, in order, which populateDots ensures by
     * removing all views first.
     */
    private void selectDot(final int position) {
        if (selectedIndex != position) {
            if (selectedIndex == -1) {
                getChildAt(position).setEnabled(true);
                selectedIndex = position;
            } else {
                getChildAt(selectedIndex).setEnabled(false);
                getChildAt(position).setEnabled(true);
                selectedIndex = position;
            }
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        selectDot(position);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Touches are always consumed; with fewer than two dots, nothing changes.
        if (dots == null || dots.length <= 1 || dots[0] == null || dots[dots.length - 1] == null) {
            return true;
        }
        final int leftBound = dots[0].getLeft() - dotMargin;
        // The bounds include the outer margins of the first and last dots.
        final int rightBound = dots[dots.length - 1].getRight() + dotMargin;
        final double x = event.getX();
        if (x < leftBound || x > rightBound) {
            return true;
        }
        // The cast applies before the division, so this is integer division by the slot width.
        // Example: bounds 100 and 304 with 4 dots give slots of 51 px, and a touch at x 210 gives
        // 110 / 51 = 2.
        final int selectItem = (int) (x - leftBound) / ((rightBound - leftBound) / dots.length);
        int targetSelectItem = selectItem;
        if (targetSelectItem < 0) {
            targetSelectItem = 0;
        }
        // A touch exactly on the right bound computes dots.length, which is clamped here to the
        // last dot.
        if (targetSelectItem > dots.length - 1) {
            targetSelectItem = dots.length - 1;
        }
        if (targetSelectItem != selectedIndex) {
            dots[selectedIndex].setEnabled(false);
            dots[targetSelectItem].setEnabled(true);
            // The pager's onPageSelected callback then runs selectDot, which records the new
            // selectedIndex.
            viewPager.setCurrentItem(targetSelectItem, true);
        }
        return true;
    }
}
