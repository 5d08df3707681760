/*
 * Coordinates a one-time guide drawn on top of a host ViewGroup. The constructor reads style
 * attributes, then setupDrawer asks the TargetManager singleton for the targets registered under
 * the host's Context class and picks one of three ShowcaseDrawer implementations by the result's
 * type. The host forwards prepare, dispatchDraw and dispatchTouchEvent here: prepare sizes the
 * drawer, each draw stores in mShowing whether anything is visible, and touch handling uses that
 * flag to decide whether to consume events. Closing records the target as shown and redraws, after
 * which the drawer is asked to draw with display off.
 */
package com.baidu.hi.widget.showcase;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.baidu.hi.widget.showcase.drawer.DialogDrawer;
import com.baidu.hi.widget.showcase.drawer.OverlayDrawer;
import com.baidu.hi.widget.showcase.drawer.ShowcaseDrawer;
import com.baidu.hi.widget.showcase.drawer.TipsDrawer;
import com.baidu.hi.widget.showcase.target.ShowcaseTarget;
import com.baidu.hi.widget.showcase.target.TargetManager;
import com.baidu.hi.widget.showcase.target.TargetResult;

public class Showcase {

    private ViewGroup mParent;

    /**
     * Set from the drawer's last draw result; touch events are only consumed while this is true.
     */
    private boolean mShowing;
    /**
     * Comes from the display attribute (default false) and is passed to every draw; onClose clears
     * it, so this instance asks the drawer to hide from then on.
     */
    private boolean mDisplay;
    /**
     * Defaults to 3 and is only used by TipsDrawer, which may override it for a target near the
     * bottom.
     */
    private int mDirection;

    private int mTextColor;
    private float mTipsTextSize;

    private float mPanelWidth;
    private float mPanelWidthMin;
    private float mPanelArrowHeight;
    private float mPanelCornerRadius;
    private float mPanelPadding;

    private TargetResult mTargetResult;
    @Nullable
    private ShowcaseDrawer mDrawer;
    @Nullable
    private ViewTreeObserver.OnScrollChangedListener mScrollListener;

    public Showcase(Context context, AttributeSet attrs, int defStyle, ViewGroup parent) {
        Resources.Theme theme = context.getTheme();

        mParent = parent;

        // Missing attributes fall back to the ShowcaseDefault style first; the literal defaults
        // below apply only when neither defines them, and getDimension returns them unchanged as
        // pixel values.
        TypedArray ta = theme.obtainStyledAttributes(attrs, R.styleable.Showcase, defStyle, R.style.ShowcaseDefault);
        mDisplay = ta.getBoolean(R.styleable.Showcase_display, false);
        mDirection = ta.getInt(R.styleable.Showcase_direction, 3);

        mTextColor = ta.getColor(R.styleable.Showcase_tipsTextColor, Color.WHITE);
        mTipsTextSize = ta.getDimension(R.styleable.Showcase_tipsTextSize, 40);

        mPanelWidth = ta.getDimension(R.styleable.Showcase_panelWidth, 250);
        mPanelWidthMin = ta.getDimension(R.styleable.Showcase_panelWidthMin, 120);
        mPanelArrowHeight = ta.getDimension(R.styleable.Showcase_panelArrowHeight, 7);
        mPanelCornerRadius = ta.getDimension(R.styleable.Showcase_panelCornerRadius, 14);
        mPanelPadding = ta.getDimension(R.styleable.Showcase_panelPadding, 0);

        // Recycling must come after the last read, since the TypedArray cannot be used once
        // recycled.
        ta.recycle();

        setupDrawer();
    }

    /**
     * Returns early with no drawer and no scroll listener when the result is null, has a null
     * target list or is empty. Otherwise mDrawer is replaced according to the result's type; an
     * unrecognised type leaves mDrawer as it was.
     */
    public void setupDrawer() {
        TargetManager manager = TargetManager.getInstance();
        Context context = mParent.getContext();

        mTargetResult = manager.getTargetResult(context.getClass());
        if (mTargetResult == null ||
                mTargetResult.getTargets() == null||
                mTargetResult.size() == 0) {
            return;
        }

        switch (mTargetResult.getType()) {
            case OVERLAY:
                mDrawer = new OverlayDrawer(mParent, mTargetResult);
                break;
            case DIALOG:
                mDrawer = new DialogDrawer(
                        mParent.getContext(),
                        mTargetResult,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClose();
                            }
                        });
                break;
            case TIPS:
                mDrawer = new TipsDrawer(
                        mTargetResult,
                        mParent,
                        mDirection,
                        mPanelWidth,
                        mPanelWidthMin,
                        mPanelArrowHeight,
                        mPanelCornerRadius,
                        mTipsTextSize,
                        mTextColor,
                        mPanelPadding);
                break;
            default:break;
        }

        // Redraw on scroll unless the first child is a ScrollView
        if (mScrollListener == null) {
            mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (!(mParent.getChildAt(0) instanceof ScrollView)) {
                        mParent.invalidate();
                    }
                }
            };
            mParent.getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
            // The window's ViewTreeObserver can change across detach and attach, so the listener
            // is moved along: removed first so re-attaching never registers it twice, then added
            // to the current observer.
            mParent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    ViewTreeObserver observer = v.getViewTreeObserver();
                    observer.removeOnScrollChangedListener(mScrollListener);
                    observer.addOnScrollChangedListener(mScrollListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
                }
            });
        }
    }

    /**
     * Retries setupDrawer while no drawer exists, so targets registered after construction are
     * picked up on a later prepare; the size and view are passed to the drawer unchanged.
     */
    protected void prepare(int width, int height, View view) {
        if (mDrawer == null) {
            setupDrawer();
        }

        if (mDrawer != null) {
            mDrawer.prepare(width, height, view);
        }
    }

    /**
     * Returns false whenever the last frame drew nothing. The inside test runs first and consumes
     * every event it matches, closing only on ACTION_UP while display is on; the outside test runs
     * only when the inside test fails and closes on any match.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mDrawer == null || !mShowing) {
            return false;
        }

        if (mDrawer.onInsideTouch(ev)) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (mShowing && mDisplay) {
                        onClose();
                    }
                    break;
                default:break;
            }
            return true;
        }

        if (mDrawer.onOutsideTouch(ev)) {
            onClose();
            return true;
        }

        return false;
    }

    // mark shown
    private void onClose() {
        mDisplay = false;
        mShowing = false;

        if (mDrawer != null) {
            TargetManager targetManager = TargetManager.getInstance();
            Class<?> clazz = mParent.getContext().getClass();
            ShowcaseTarget target = mDrawer.getTarget();
            targetManager.recordShow(clazz, target);
            mParent.invalidate();
        }
    }

    /**
     * Skipped in the layout editor preview; mShowing always reflects the most recent draw.
     */
    public void dispatchDraw(Canvas canvas) {
        if (mParent.isInEditMode() || mDrawer == null) {
            return;
        }

        mShowing = mDrawer.draw(canvas, mDisplay);
    }
}
