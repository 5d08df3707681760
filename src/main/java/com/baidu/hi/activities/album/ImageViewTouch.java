package com.baidu.hi.activities.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A zoomable image: pinch to zoom, drag to pan the image, double tap to zoom in one step (or
 * back out once at the top), single tap reported to the listener.
 */
public class ImageViewTouch extends ImageViewTouchBase {

    /**
     * Double-tap animation time in ms.
     */
    static final float DOUBLE_TAP_DURATION = 200f;

    /**
     * Told about a tap that is not part of a double tap.
     */
    public interface OnSingleTapListener {
        void onSingleTapConfirmed();
    }

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private boolean scaleEnabled = true;
    private boolean doubleTapEnabled = true;
    private OnSingleTapListener singleTapListener;

    public ImageViewTouch(Context context) {
        super(context);
        init(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!scaleEnabled) {
                    return false;
                }
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTapConfirmed();
                }
                return singleTapListener != null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!doubleTapEnabled) {
                    return false;
                }
                zoomTo(onDoubleTapPost(getScale(), getMaxScale()), e.getX(), e.getY(), DOUBLE_TAP_DURATION);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (e2 != null && e2.getPointerCount() > 1) {
                    return false;
                }
                panBy(-distanceX, -distanceY);
                return true;
            }
        });
    }

    /**
     * The zoom after a double tap: twice the current one, or back to 1 once the maximum would be
     * passed.
     */
    static float onDoubleTapPost(float scale, float maxZoom) {
        float next = scale * 2f;
        return scale >= maxZoom || next > maxZoom * 1.001f ? (scale >= maxZoom ? 1f : maxZoom) : next;
    }

    public void setSingleTapListener(OnSingleTapListener listener) {
        singleTapListener = listener;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDoubleTapEnabled(boolean enabled) {
        doubleTapEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getScale() < getMinScale()) {
            zoomTo(getMinScale(), DOUBLE_TAP_DURATION);
        }
        // A long press still reaches the view's own listener.
        super.onTouchEvent(event);
        return true;
    }
}
