/*
 * A seek bar that only responds to gestures starting near the thumb, so tapping the track does not
 * jump the progress. setThumb caches the drawable, and onTouchEvent checks each down event against
 * isTouchOnThumb. touchOnThumb and isStart carry the gesture's state from down to up, and accepted
 * events fall through to SeekBar's own handling.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

@SuppressLint("AppCompatCustomView")
public class NoSkipSeekBar extends SeekBar {
    /**
     * A null thumb makes onTouchEvent fall back to plain SeekBar behavior.
     */
    private Drawable thumbDrawable;
    private boolean touchOnThumb;
    private boolean isStart = false;

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        thumbDrawable = thumb;
    }

    private Drawable getSeekBarThumb() {
        return thumbDrawable;
    }

    public NoSkipSeekBar(Context context) {
        super(context);
    }

    public NoSkipSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSkipSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Widens the thumb bounds by 50 px left, right and downward, while the top stays at 0, so the
     * hit area runs from the view's top to 50 px below the thumb; thumb bounds 100..140 in x
     * accept x from 50 to 190.
     */
    private boolean isTouchOnThumb(MotionEvent event) {
        Rect thumbRect = getSeekBarThumb().getBounds();
        Rect thumbTouchRect = new Rect();
        thumbTouchRect.left = thumbRect.left - 50;
        thumbTouchRect.right = thumbRect.right + 50;
        thumbTouchRect.bottom = thumbRect.bottom + 50;

        int x = (int) event.getX();
        int y = (int) event.getY();
        return thumbTouchRect.contains(x, y);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getSeekBarThumb() == null) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isTouchOnThumb(event)) {
                    // Returning false on a down declines the whole gesture, so its moves and up
                    // never reach this view.
                    return false;
                }

                touchOnThumb = true;
                isStart = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves in a gesture not started on the thumb are consumed without changing
                // progress.
                if (!touchOnThumb) {
                    return true;
                }

                break;
            case MotionEvent.ACTION_UP:
                touchOnThumb = false;
                // An up ending a gesture that began on the thumb always reaches SeekBar, even if
                // the finger ends off the thumb.
                if (isStart) {
                    isStart = false;
                    return super.onTouchEvent(event);
                }
                return isTouchOnThumb(event) ? super.onTouchEvent(event) : true;
            case MotionEvent.ACTION_CANCEL:
                touchOnThumb = false;
                break;
            default:
                break;
        }

        return super.onTouchEvent(event);
    }
}
