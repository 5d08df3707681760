/*
 * Draws a handle at the view's centre and, while the handle is held, the target icons spread over
 * the upper half circle. Touch events move the handle and report grab, trigger, release and
 * grab-state changes to one listener. All geometry is worked out from the current width and height
 * on each call, so nothing is cached and a resize needs no extra step. A ping records its start
 * time, and onDraw keeps asking for frames until the pulse has run its length, then clears that
 * time.
 */
package com.baidu.hi.voice.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.hi.R;

/**
 * A pad with a handle in its centre and targets around it (by default answer to the right, text
 * reply above, decline to the left). The handle is grabbed by touching it and dragged; releasing
 * it on a target triggers that target. {@link #ping()} pulses the handle to draw attention.
 */
public class GlowPadView extends View {

    /**
     * Told what the user does with the handle.
     */
    public interface OnTriggerListener {
        /**
         * Handle ids passed to onGrabbed, onReleased and onGrabbedStateChange; CENTER_HANDLE is
         * the only handle this view ever grabs.
         */
        int NO_HANDLE = 0;
        int CENTER_HANDLE = 1;

        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        /**
         * target is the index into the target resources, so 0 is the first drawable in the array.
         */
        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);

        void onFinishFinalAnimation();
    }

    private static final int[] DEFAULT_TARGETS = {
            R.drawable.ic_lockscreen_answer,
            R.drawable.ic_lockscreen_text,
            R.drawable.ic_lockscreen_decline,
    };

    /** Pulse length of one ping, in ms. */
    private static final long PING_DURATION = 600L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * setTargetResources stores a copy, so later changes to the caller's array do not move the
     * targets.
     */
    private int[] targetResources = DEFAULT_TARGETS;

    private OnTriggerListener onTriggerListener;

    private boolean grabbed;

    /**
     * Kept so that onGrabbedStateChange fires only when the state really changes.
     */
    private int grabbedState = OnTriggerListener.NO_HANDLE;

    private float handleX;

    private float handleY;

    /**
     * -1 means no pulse is running; onDraw sets it back to -1 once a pulse has lasted
     * PING_DURATION.
     */
    private long pingStart = -1L;

    public GlowPadView(Context context) {
        this(context, null);
    }

    public GlowPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        onTriggerListener = listener;
    }

    public void setTargetResources(int[] resourceIds) {
        // Null restores the three default targets.
        targetResources = resourceIds != null ? resourceIds.clone() : DEFAULT_TARGETS;
        invalidate();
    }

    public int getTargetCount() {
        return targetResources.length;
    }

    /**
     * @return the drawable of the target at this index, 0 when there is none
     */
    public int getResourceIdForTarget(int index) {
        // Any index out of range, negatives included, gives 0 instead of throwing.
        return index >= 0 && index < targetResources.length ? targetResources[index] : 0;
    }

    /**
     * Starts one pulse of the handle.
     */
    public void ping() {
        pingStart = System.currentTimeMillis();
        invalidate();
    }

    private float radius() {
        // Half the shorter side, so a 400x300 view has a radius of 150.
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private float centerX() {
        return getWidth() / 2f;
    }

    private float centerY() {
        return getHeight() / 2f;
    }

    /**
     * Targets lie on a half circle around the centre, from the right (index 0) to the left.
     */
    private float targetAngle(int index) {
        int count = targetResources.length;
        // Spreads the targets evenly over 0 to pi. With three targets the angles are 0, pi/2 and
        // pi, that is right, top and left. A single target sits at angle 0, on the right.
        return count <= 1 ? 0f : (float) (Math.PI * index / (count - 1));
    }

    private float targetX(int index) {
        // Targets sit on a circle of three quarters of the radius. For a 300x300 view the radius
        // is 150, so target 0 is at x = 150 + 112.5 = 262.5.
        return centerX() + (float) Math.cos(targetAngle(index)) * radius() * 0.75f;
    }

    private float targetY(int index) {
        // The sine is subtracted because screen y grows downwards, so a positive sine places the
        // target above the centre.
        return centerY() - (float) Math.sin(targetAngle(index)) * radius() * 0.75f;
    }

    /**
     * @return the target under the point, or -1
     */
    int targetAt(float x, float y) {
        // Each target's hit area is a disc of a quarter of the radius. Distances are compared
        // squared, which avoids a square root. Where discs overlap, the lowest index wins.
        float hit = radius() * 0.25f;
        for (int i = 0; i < targetResources.length; i++) {
            float dx = x - targetX(i);
            float dy = y - targetY(i);
            if (dx * dx + dy * dy <= hit * hit) {
                return i;
            }
        }
        return -1;
    }

    private void setGrabbedState(int state) {
        if (state != grabbedState) {
            grabbedState = state;
            if (onTriggerListener != null) {
                onTriggerListener.onGrabbedStateChange(this, state);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            // Only a touch within a quarter of the radius of the centre grabs the handle.
            // Returning false otherwise lets the rest of the gesture go to other views.
            case MotionEvent.ACTION_DOWN: {
                float dx = x - centerX();
                float dy = y - centerY();
                float handle = radius() * 0.25f;
                if (dx * dx + dy * dy <= handle * handle) {
                    grabbed = true;
                    handleX = x;
                    handleY = y;
                    // The state change is reported before onGrabbed.
                    setGrabbedState(OnTriggerListener.CENTER_HANDLE);
                    if (onTriggerListener != null) {
                        onTriggerListener.onGrabbed(this, OnTriggerListener.CENTER_HANDLE);
                    }
                    invalidate();
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                if (grabbed) {
                    handleX = x;
                    handleY = y;
                    invalidate();
                }
                // Returning grabbed keeps the gesture only while the handle is held.
                return grabbed;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!grabbed) {
                    return false;
                }
                grabbed = false;
                // A cancelled gesture never triggers, even if it ended on a target.
                int target = event.getActionMasked() == MotionEvent.ACTION_UP ? targetAt(x, y) : -1;
                // On release the callbacks run in this order: onTrigger (only on a hit),
                // onReleased, the state change to NO_HANDLE, then onFinishFinalAnimation. They all
                // run at once, with no animation in between.
                if (target >= 0 && onTriggerListener != null) {
                    onTriggerListener.onTrigger(this, target);
                }
                if (onTriggerListener != null) {
                    onTriggerListener.onReleased(this, OnTriggerListener.CENTER_HANDLE);
                }
                setGrabbedState(OnTriggerListener.NO_HANDLE);
                if (onTriggerListener != null) {
                    onTriggerListener.onFinishFinalAnimation();
                }
                invalidate();
                return true;
            }
            default:
                return grabbed;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the view has a size, since the radius would be zero.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (grabbed) {
            for (int i = 0; i < targetResources.length; i++) {
                drawTarget(canvas, targetResources[i], targetX(i), targetY(i));
            }
        }
        // The handle follows the finger while held; otherwise it is drawn back at the centre.
        float hx = grabbed ? handleX : centerX();
        float hy = grabbed ? handleY : centerY();
        float handleRadius = radius() * 0.2f;
        if (pingStart > 0) {
            long elapsed = System.currentTimeMillis() - pingStart;
            if (elapsed < PING_DURATION) {
                // Alpha falls linearly while the ring grows from 1x to 2x the handle radius. At
                // 300 ms of a 600 ms ping, the alpha is 127 and the ring is 1.5x.
                paint.setAlpha((int) (255 * (1f - elapsed / (float) PING_DURATION)));
                canvas.drawCircle(hx, hy, handleRadius * (1f + elapsed / (float) PING_DURATION), paint);
                // Asks for the next frame, so the pulse keeps animating without further calls to
                // ping.
                postInvalidateOnAnimation();
            } else {
                pingStart = -1L;
            }
        }
        // Reset after the pulse so the handle itself is drawn fully opaque.
        paint.setAlpha(255);
        canvas.drawCircle(hx, hy, handleRadius, paint);
    }

    private void drawTarget(Canvas canvas, int resId, float x, float y) {
        // The drawable is looked up again on every draw of every target.
        Drawable drawable = getContext().getResources().getDrawable(resId);
        if (drawable == null) {
            return;
        }
        int halfW = drawable.getIntrinsicWidth() / 2;
        int halfH = drawable.getIntrinsicHeight() / 2;
        // Centres the drawable, at its intrinsic size, on the target point.
        drawable.setBounds((int) x - halfW, (int) y - halfH, (int) x + halfW, (int) y + halfH);
        drawable.draw(canvas);
    }
}
