package com.baidu.hi.ui.swipe;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.hi.utils.LogUtil;

/**
 * Base of the app's screens that can be swiped back: while swiping back is enabled (it can be
 * turned off by the screen, or by the extra {@link #EXTRA_SWIPE_BACK_DISABLED} it was opened with),
 * a fling reaches {@link #checkFling(int)} as a direction, and the fling to the right (the swipe
 * back) closes the screen unless the screen says otherwise. Screens feed their touch events in
 * through {@link #dispatchTouchProcess(MotionEvent)}. It also lays the status bar out: full screen
 * with the screen's navigation bar view pushed below the status bar, or a coloured status bar.
 */
public class SwipeBackActivity extends FragmentActivity {
    private static final String TAG = "SwipeBackActivity";

    public static final int FLING_UP = 1;
    public static final int FLING_DOWN = 2;
    public static final int FLING_LEFT = 3;
    /**
     * A fling to the right: the swipe back. Equal to KeyEvent.KEYCODE_BACK, which screens test for.
     */
    public static final int FLING_RIGHT = KeyEvent.KEYCODE_BACK;

    /**
     * Opens a screen that can't be swiped back.
     */
    public static final String EXTRA_SWIPE_BACK_DISABLED = "swipe_back_disabled";

    private GestureDetector gestureDetector;

    /**
     * Read in onPostCreate: true lays the screen out under a transparent status bar, false colours
     * the status bar.
     */
    protected boolean needStatusBarFullScreen = true;

    private boolean swipeBackEnable = true;

    /**
     * Id of the view that is pushed below the status bar in full screen; 0 for none.
     */
    private int customizeNaviBar;
    /**
     * Colour resource of the status bar; 0 for transparent.
     */
    private int customizeColor;
    private boolean lightStatusBar;
    private View paddedView;
    private int paddedViewTop;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (needStatusBarFullScreen) {
            setStatusBarFullScreen();
        } else {
            setStatusBarColor();
        }
    }

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnable = enable;
    }

    public boolean isSwipeBackEnable() {
        return swipeBackEnable;
    }

    public void setCustomizeNaviBar(int naviBarId) {
        customizeNaviBar = naviBarId;
    }

    public int getCustomizeNaviBar() {
        return customizeNaviBar;
    }

    /**
     * @param colorRes       colour resource of the status bar, 0 for transparent
     * @param lightStatusBar true for dark status bar icons on a light bar
     */
    public void setCustomizeColor(int colorRes, boolean lightStatusBar) {
        customizeColor = colorRes;
        this.lightStatusBar = lightStatusBar;
    }

    private int statusBarColor() {
        return customizeColor == 0 ? Color.TRANSPARENT : ContextCompat.getColor(this, customizeColor);
    }

    private int statusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Lays the screen out under a transparent (or customized) status bar and pushes the navigation
     * bar view (the content if none is set) below it.
     */
    public void setStatusBarFullScreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (lightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(statusBarColor());
        View naviBar = customizeNaviBar != 0 ? findViewById(customizeNaviBar) : null;
        if (naviBar == null) {
            naviBar = findViewById(android.R.id.content);
        }
        padBelowStatusBar(naviBar);
    }

    /**
     * The status bar keeps its own place and takes the customized colour.
     */
    public void setStatusBarColor() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = 0;
        if (lightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        if (customizeColor != 0) {
            window.setStatusBarColor(statusBarColor());
        }
        padBelowStatusBar(null);
    }

    /**
     * Gives the view the status bar's height as extra top padding, and takes it back from the view
     * that had it before.
     */
    private void padBelowStatusBar(View view) {
        if (paddedView == view) {
            return;
        }
        if (paddedView != null) {
            paddedView.setPadding(paddedView.getPaddingLeft(), paddedViewTop,
                    paddedView.getPaddingRight(), paddedView.getPaddingBottom());
        }
        paddedView = view;
        if (view != null) {
            paddedViewTop = view.getPaddingTop();
            view.setPadding(view.getPaddingLeft(), paddedViewTop + statusBarHeight(),
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gestureDetector = new GestureDetector(this, new FlingListener());
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra(EXTRA_SWIPE_BACK_DISABLED, false)) {
            swipeBackEnable = false;
        }
    }

    /**
     * A fling on the screen, as FLING_UP, FLING_DOWN, FLING_LEFT or FLING_RIGHT. By default the
     * fling to the right closes the screen.
     */
    protected void checkFling(int direction) {
        if (direction == FLING_RIGHT) {
            finish();
        }
    }

    /**
     * A drag to the right while swiping back is enabled, as the part of the screen's width it has
     * travelled (0 to 1). Screens that follow the swipe override it.
     */
    protected void onScroll(float scrollPercent) {
    }

    /**
     * Screens call this from dispatchTouchEvent: the event goes to the views, and a fling is
     * reported to {@link #checkFling(int)} while swiping back is enabled.
     */
    public boolean dispatchTouchProcess(MotionEvent ev) {
        if (isSwipeBackEnable() && gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * For events with more than one pointer: no fling is looked for, and a view that loses track
     * of a pointer (IllegalArgumentException from a pinch) doesn't end the app.
     */
    public boolean dispatchDoubleTouchProcess(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "dispatchDoubleTouchProcess", e);
            return false;
        }
    }

    /**
     * Finds the direction of a fling that travels far and fast enough and mostly along one axis.
     */
    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int width = getWindow().getDecorView().getWidth();
            if (e1 == null || e2 == null || width <= 0) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            if (dx > 0 && dx > 2 * Math.abs(e2.getY() - e1.getY())) {
                SwipeBackActivity.this.onScroll(Math.min(1f, dx / width));
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            ViewConfiguration vc = ViewConfiguration.get(SwipeBackActivity.this);
            float minDistance = 8 * vc.getScaledTouchSlop();
            int minVelocity = vc.getScaledMinimumFlingVelocity() * 4;
            if (Math.abs(dx) > 2 * Math.abs(dy) && Math.abs(dx) > minDistance
                    && Math.abs(velocityX) > minVelocity) {
                checkFling(dx > 0 ? FLING_RIGHT : FLING_LEFT);
                return true;
            }
            if (Math.abs(dy) > 2 * Math.abs(dx) && Math.abs(dy) > minDistance
                    && Math.abs(velocityY) > minVelocity) {
                checkFling(dy > 0 ? FLING_DOWN : FLING_UP);
                return true;
            }
            return false;
        }
    }
}
