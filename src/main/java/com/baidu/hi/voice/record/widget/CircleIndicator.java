/*
 * Draws one dot per ViewPager page in a LinearLayout and animates the dot of the selected page.
 * Construction reads XML attributes, fills defaults, then inflates an enter and exit animator pair
 * for page changes plus zero-duration copies used when the dots are rebuilt. setViewPager builds
 * the dots and registers a page-change listener whose onPageSelected swaps drawables, running the
 * exit animator on the previous dot and the enter animator on the new one. The observer from
 * getDataSetObserver rebuilds the dots when the adapter's count no longer matches the child count;
 * callers register it on the adapter themselves.
 */
package com.baidu.hi.voice.record.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.baidu.hi.R;

public class CircleIndicator extends LinearLayout {

    /**
     * -1 marks a size not given in XML; initDefaults replaces any negative value with 5dp.
     */
    private int itemMargin = -1;
    private int indicatorWidth = -1;
    private int mIndicatorHeight = -1;

    private int enterAnimatorResId = R.anim.scale_with_alpha;
    /**
     * 0 means no reverse animator was given, so createExitAnimator plays the enter animator
     * backwards instead.
     */
    private int exitAnimatorResId = 0;

    int selectedDrawableId = R.drawable.white_radius;
    int unselectedDrawableId = R.drawable.white_radius;

    Animator enterAnimator;
    Animator exitAnimator;

    /**
     * Zero-duration copies used by rebuildIndicators, so rebuilt dots take their selected or
     * unselected look without a visible transition.
     */
    private Animator instantEnterAnimator;
    private Animator instantExitAnimator;

    ViewPager viewPager;

    /**
     * Index of the dot currently shown as selected, or -1 when none; onPageSelected uses it to
     * find the dot to animate out.
     */
    int mLastPosition = -1;

    public CircleIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Order matters: initDefaults fills in what readAttributes left unset, and the animators must
     * be inflated only after the animator resource ids are final.
     */
    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        initDefaults(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
            indicatorWidth = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_width, -1);
            mIndicatorHeight = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_height, -1);
            itemMargin = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_margin, -1);

            enterAnimatorResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_animator, R.anim.scale_with_alpha);
            exitAnimatorResId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_animator_reverse, 0);
            selectedDrawableId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_drawable, R.drawable.white_radius);
            // Without an unselected drawable, both states use the selected one, so only the
            // animation tells them apart.
            unselectedDrawableId = typedArray.getResourceId(R.styleable.CircleIndicator_ci_drawable_unselected, selectedDrawableId);

            int orientation = typedArray.getInt(R.styleable.CircleIndicator_ci_orientation, -1);
            // Any value other than VERTICAL, including the -1 default, gives a horizontal row.
            setOrientation(orientation == VERTICAL ? VERTICAL : HORIZONTAL);

            int gravity = typedArray.getInt(R.styleable.CircleIndicator_ci_gravity, -1);
            // A negative value means the attribute was absent, so the dots are centered.
            setGravity(gravity >= 0 ? gravity : Gravity.CENTER);

            typedArray.recycle();
        }
    }

    private void initDefaults(Context context) {
        // Example: at density 2.0, dip2px(5) gives (int)(10 + 0.5) = 10 pixels.
        indicatorWidth = (indicatorWidth < 0) ? dip2px(5) : indicatorWidth;
        mIndicatorHeight = (mIndicatorHeight < 0) ? dip2px(5) : mIndicatorHeight;
        itemMargin = (itemMargin < 0) ? dip2px(5) : itemMargin;

        // Falls back to the bundled animator when the id is 0, since loadAnimator has nothing to
        // inflate for it.
        enterAnimatorResId = (enterAnimatorResId == 0) ? R.anim.scale_with_alpha : enterAnimatorResId;
        enterAnimator = createEnterAnimator(context);
        instantEnterAnimator = createEnterAnimator(context);
        // A duration of 0 means the animation has no visible transition.
        instantEnterAnimator.setDuration(0);

        exitAnimator = createExitAnimator(context);
        instantExitAnimator = createExitAnimator(context);
        instantExitAnimator.setDuration(0);

        selectedDrawableId = (selectedDrawableId == 0) ? R.drawable.white_radius : selectedDrawableId;
        unselectedDrawableId = (unselectedDrawableId == 0) ? selectedDrawableId : unselectedDrawableId;
    }

    @SuppressLint("ResourceType")
    private Animator createEnterAnimator(Context context) {
        return AnimatorInflater.loadAnimator(context, enterAnimatorResId);
    }

    @SuppressLint("ResourceType")
    private Animator createExitAnimator(Context context) {
        Animator exitAnimator;
        // With no reverse resource, the enter animation is reused with ReverseInterpolator, so it
        // runs from its end state back to its start.
        if (exitAnimatorResId == 0) {
            exitAnimator = AnimatorInflater.loadAnimator(context, enterAnimatorResId);
            exitAnimator.setInterpolator(new ReverseInterpolator());
        } else {
            exitAnimator = AnimatorInflater.loadAnimator(context, exitAnimatorResId);
        }
        return exitAnimator;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Without an adapter nothing is built and no listener is attached; call again once the
        // adapter is set.
        if ((this.viewPager != null) && (this.viewPager.getAdapter() != null)) {
            // Reset so the first onPageSelected below has no old dot to animate out.
            mLastPosition = -1;
            rebuildIndicators();

            // Removing first keeps repeated calls from registering the listener twice.
            this.viewPager.removeOnPageChangeListener(mInternalPageChangeListener);
            this.viewPager.addOnPageChangeListener(mInternalPageChangeListener);
            // Fired by hand so the current page's dot gets its selected drawable and enter
            // animation right away.
            mInternalPageChangeListener.onPageSelected(this.viewPager.getCurrentItem());
        }
    }

    public DataSetObserver getDataSetObserver() {
        return dataSetObserver;
    }

    void rebuildIndicators() {
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = (adapter == null) ? 0 : adapter.getCount();
        // One page or none shows no dots; the layout is left empty.
        if (count > 1) {
            int currentItem = viewPager.getCurrentItem();
            int orientation = getOrientation();

            for (int i = 0; i < count; i++) {
                if (currentItem == i) {
                    // All dots share the two instant animators; addIndicator ends any running one
                    // before retargeting it to the new dot.
                    addIndicator(orientation, selectedDrawableId, instantEnterAnimator);
                } else {
                    addIndicator(orientation, unselectedDrawableId, instantExitAnimator);
                }
            }
        }
    }

    private void addIndicator(int orientation, @DrawableRes int indicatorBackgroundResId, Animator animator) {
        if (animator.isRunning()) {
            animator.end();
            animator.cancel();
        }

        View indicator = new View(getContext());
        indicator.setBackgroundResource(indicatorBackgroundResId);

        // addView with a width and height attaches LinearLayout.LayoutParams, which is why the
        // cast below holds.
        addView(indicator, indicatorWidth, mIndicatorHeight);
        LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
        // Margins go on both sides along the row's axis, so neighbouring dots sit 2 * itemMargin
        // apart.
        if (orientation == HORIZONTAL) {
            lp.leftMargin = itemMargin;
            lp.rightMargin = itemMargin;
        } else {
            lp.topMargin = itemMargin;
            lp.bottomMargin = itemMargin;
        }

        indicator.setLayoutParams(lp);
        animator.setTarget(indicator);
        animator.start();
    }

    private final ViewPager.OnPageChangeListener mInternalPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {


        }

        @Override
        public void onPageSelected(int i) {
            // Nothing to select without pages; the dots and mLastPosition are left as they are.
            if ((viewPager.getAdapter() == null) || (viewPager.getAdapter().getCount() <= 0)) {
                return;
            }

            // Ending a running animation snaps its current target to the final state before the
            // animator is moved to another dot.
            if (exitAnimator.isRunning()) {
                exitAnimator.end();
                exitAnimator.cancel();
            }

            if (enterAnimator.isRunning()) {
                enterAnimator.end();
                enterAnimator.cancel();
            }

            // getChildAt returns null for an index with no child, so a stale or out-of-range
            // position is skipped rather than failing.
            if (mLastPosition >= 0) {
                View currentIndicator = getChildAt(mLastPosition);
                if (currentIndicator != null) {
                    currentIndicator.setBackgroundResource(unselectedDrawableId);
                    exitAnimator.setTarget(currentIndicator);
                    exitAnimator.start();
                }
            }

            View selectedIndicator = getChildAt(i);
            if (selectedIndicator != null) {
                selectedIndicator.setBackgroundResource(selectedDrawableId);
                enterAnimator.setTarget(selectedIndicator);
                enterAnimator.start();
            }
            // Recorded even when no dot exists at i, so the next selection will try to animate
            // that index out.
            mLastPosition = i;
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();

            if (viewPager == null) {
                return;
            }

            int newCount = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
            int indicatorCount = getChildCount();
            // Same count means the existing dots still fit, so adapter changes that keep the count
            // trigger no rebuild.
            if (newCount == indicatorCount) {
                return;
            } else {
                // If the old selection is still within the new count, it moves to the pager's
                // current item; otherwise it is cleared to -1.
                if (mLastPosition < newCount) {
                    mLastPosition = viewPager.getCurrentItem();
                } else {
                    mLastPosition = -1;
                }

                // rebuildIndicators marks the pager's current item as selected, independent of
                // mLastPosition.
                rebuildIndicators();
            }
        }
    };

    private int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 5dp at density 1.5 gives (int)(7.5 + 0.5) = 8.
        return (int) (dpValue * scale + 0.5f);
    }

    class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float value) {
            // Maps 0 to 1 and 1 to 0, so the wrapped animation runs backwards; abs keeps inputs
            // above 1 from giving negative fractions.
            return Math.abs(1.0f - value);
        }
    }
}
