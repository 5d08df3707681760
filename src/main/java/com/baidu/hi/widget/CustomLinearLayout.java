/*
 * Watches gestures that start in a band centred on the screen and reports mostly vertical drags to
 * a ScrollListener as offsets from the touch-down point. Moves reported this way are consumed, and
 * the children receive a synthesized CANCEL so they drop the touch. scrollStart fires on a DOWN
 * inside the band, and scrollComplete fires once on the matching UP or CANCEL. A listener can call
 * offsetDownY while scrolling to move the origin.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 定制 linearlayout 添加监听滑动事件
 */
public class CustomLinearLayout extends LinearLayout {

    /**
     * downY is the origin that offsets are measured from; moveY is the last y reported to the
     * listener.
     */
    private float downY;

    private float moveY;

    private float x; // 左右滑动坐标

    private ScrollListener scrollListener;

    /**
     * Set by offsetDownY and cleared on each DOWN. While it is set, the final UP is consumed even
     * if the finger is within 10 dp of the origin.
     */
    private boolean scrollTriggered;

    /**
     * The band is centred on screen width. For example, with edgeThreshold 600 px on a 1080 px
     * screen, the band spans 240 to 840 px.
     */
    private final int edgeThreshold = CommonUtils.dpToPx(200); // 屏幕中间可触发滑动监听的区域宽度

    /**
     * compareAndSet on UP/CANCEL makes scrollComplete and the consume check run only for gestures
     * that began inside the band, and only once each.
     */
    private final AtomicBoolean touching = new AtomicBoolean(false); // 是否触发

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 按偏移量重新设置 downY 值
     * @param offsetY 偏移量
     */
    public void offsetDownY(float offsetY) {
        // Keeps the current finger position reporting the given offset. For example, with moveY
        // 500 and offsetY 100, downY becomes 400, so the same position now reports 100.
        scrollTriggered = true;
        downY = moveY - offsetY;
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scrollTriggered = false;
                // 只有触摸位置在屏幕中间 edgeThreshold 宽度的区域内才开始监听滑动
                if (ev.getRawX() < (CommonUtils.getScreenWidth(getContext()) - edgeThreshold) / 2
                        || ev.getRawX() > ((CommonUtils.getScreenWidth(getContext())) + edgeThreshold) / 2) {
                        // Outside the band, touching is not set, so the later MOVE and UP events
                        // of this gesture pass straight to the children.
                        return super.dispatchTouchEvent(ev);
                } else {
                    touching.set(true);
                    if (scrollListener != null) {
                        scrollListener.scrollStart();
                    }

                    downY = ev.getY();
                    x = ev.getX();
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ends the gesture only if it started inside the band.
                if (!touching.compareAndSet(true, false)) {
                    break;
                }
                if (scrollListener != null) {
                    scrollListener.scrollComplete();
                }

                LogUtil.D("CustomLinearLayout", "----Up----"+(Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - x) && (Math.abs(ev.getY() - downY) > CommonUtils.dpToPx(10) || scrollTriggered)));
                // A true result skips super for this event; children get a CANCEL instead.
                result = Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - x) && (Math.abs(ev.getY() - downY) > CommonUtils.dpToPx(10)  || scrollTriggered);
                if (result) {
                    cancelChildren(ev);
                }
            break;
            case MotionEvent.ACTION_MOVE:
                if (touching.get() && scrollListener != null) {
                    // Mostly vertical moves past 10 dp go to the listener and are consumed.
                    // Children get a CANCEL instead of them.
                    if (Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - x) && Math.abs(ev.getY() - downY) > CommonUtils.dpToPx(10)) {
                        moveY = ev.getY();
                        float offset = moveY - downY;
                        scrollListener.scrolling(offset, false);
                        cancelChildren(ev);

                        result = true;
                        return result;
                    }
                }
            break;
        }

        // Anything not consumed, including non-vertical moves inside the band, reaches the
        // children through the normal dispatch.
        if (!result) {
            result = super.dispatchTouchEvent(ev);
        }

        return result;
    }

    private void cancelChildren(MotionEvent ev) {
        // Sends a copy of the event, changed to CANCEL, through the base dispatch so children drop
        // their touch. The caller's event is left unchanged, and the copy is recycled after use.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    public void setOnScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface ScrollListener {
        void scrolling(float offsetY, boolean autoScroll);

        void scrollStart();

        void scrollComplete();
    }
}
