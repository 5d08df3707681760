package com.baidu.hi.activities.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its image through a matrix: a base matrix that fits the image as the
 * display type says, and a user matrix (zoom and pan) on top of it, kept between a minimum and a
 * maximum zoom.
 */
public class ImageViewTouchBase extends ImageView {

    /**
     * How the image is fitted before any zoom: NONE shows it at its own size (centred),
     * FIT_TO_SCREEN scales it to fit the view, FIT_IF_BIGGER scales it down only.
     */
    public enum DisplayType {
        NONE, FIT_TO_SCREEN, FIT_IF_BIGGER
    }

    static final float DEFAULT_MAX_ZOOM = 4f;

    protected final Matrix baseMatrix = new Matrix();
    protected final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final RectF bitmapRect = new RectF();
    protected final Handler handler = new Handler(Looper.getMainLooper());

    private DisplayType displayType = DisplayType.FIT_TO_SCREEN;
    /**
     * Zoom limits; a value of -1 or less means "work it out from the image".
     */
    private float minZoom = -1f;
    private float maxZoom = -1f;
    private Matrix nextMatrix;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType type) {
        if (type != displayType) {
            displayType = type;
            resetDisplay();
        }
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    /**
     * The zoom limits, relative to the fitted image.
     */
    public void setScaleRange(float min, float max) {
        minZoom = min;
        maxZoom = max;
        if (getScale() < getMinScale() || getScale() > getMaxScale()) {
            zoomTo(Math.max(getMinScale(), Math.min(getScale(), getMaxScale())));
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap, null, -1, -1);
    }

    /**
     * Shows the bitmap with an initial user matrix (null: none) and zoom limits (-1: from the
     * image).
     */
    public void setImageBitmap(Bitmap bitmap, Matrix matrix, float min, float max) {
        setImageDrawable(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap), matrix, min, max);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        setImageDrawable(drawable, null, -1, -1);
    }

    /**
     * Shows the drawable with an initial user matrix (null: none) and zoom limits (-1: from the
     * image).
     */
    public void setImageDrawable(Drawable drawable, Matrix matrix, float min, float max) {
        super.setImageDrawable(drawable);
        if (suppMatrix == null) {
            // Called from ImageView's constructor (an android:src), before this class is set up.
            return;
        }
        minZoom = min;
        maxZoom = max;
        nextMatrix = matrix == null ? null : new Matrix(matrix);
        resetDisplay();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            resetDisplay();
        }
    }

    /**
     * Fits the image again and drops the user's zoom.
     */
    public void resetDisplay() {
        Drawable d = getDrawable();
        suppMatrix.reset();
        if (d == null || getWidth() == 0 || getHeight() == 0) {
            baseMatrix.reset();
            setImageMatrix(getImageViewMatrix());
            return;
        }
        computeBaseMatrix(d, baseMatrix);
        if (nextMatrix != null) {
            suppMatrix.set(nextMatrix);
            nextMatrix = null;
        }
        setImageMatrix(getImageViewMatrix());
        center();
    }

    private void computeBaseMatrix(Drawable d, Matrix m) {
        float viewW = getWidth();
        float viewH = getHeight();
        float w = Math.max(1, d.getIntrinsicWidth());
        float h = Math.max(1, d.getIntrinsicHeight());
        m.reset();
        float scale = 1f;
        if (displayType == DisplayType.FIT_TO_SCREEN
                || (displayType == DisplayType.FIT_IF_BIGGER && (w > viewW || h > viewH))) {
            scale = Math.min(viewW / w, viewH / h);
        }
        m.postScale(scale, scale);
        m.postTranslate((viewW - w * scale) / 2f, (viewH - h * scale) / 2f);
    }

    public Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /**
     * The user's zoom (1: as fitted).
     */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    public float getMinScale() {
        return minZoom > 0 ? minZoom : 1f;
    }

    public float getMaxScale() {
        return maxZoom > 0 ? maxZoom : DEFAULT_MAX_ZOOM;
    }

    /**
     * The image's rectangle on the view as shown now, or null without an image.
     */
    public RectF getBitmapRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        bitmapRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageViewMatrix().mapRect(bitmapRect);
        return bitmapRect;
    }

    /**
     * Keeps the image on the view: centred on an axis where it is smaller than the view, else
     * with no gap at the edges.
     */
    protected void center() {
        RectF rect = getBitmapRect();
        if (rect == null) {
            return;
        }
        float dx = 0;
        float dy = 0;
        int viewW = getWidth();
        int viewH = getHeight();
        if (rect.width() <= viewW) {
            dx = (viewW - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewW) {
            dx = viewW - rect.right;
        }
        if (rect.height() <= viewH) {
            dy = (viewH - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewH) {
            dy = viewH - rect.bottom;
        }
        if (dx != 0 || dy != 0) {
            suppMatrix.postTranslate(dx, dy);
            setImageMatrix(getImageViewMatrix());
        }
    }

    protected void zoomTo(float scale, float centerX, float centerY) {
        float target = Math.max(getMinScale(), Math.min(scale, getMaxScale()));
        float delta = target / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center();
    }

    public void zoomTo(float scale) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Zooms to the scale about the view's centre over the given time in ms.
     */
    public void zoomTo(float scale, float durationMs) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
    }

    protected void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        final float target = Math.max(getMinScale(), Math.min(scale, getMaxScale()));
        final float from = getScale();
        if (durationMs <= 0 || from == target) {
            zoomTo(target, centerX, centerY);
            return;
        }
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
                zoomTo(from + (target - from) * t, centerX, centerY);
                if (t < 1f) {
                    handler.post(this);
                }
            }
        });
    }

    /**
     * Moves the image by the distance, as far as its edges allow.
     */
    protected void panBy(float dx, float dy) {
        RectF rect = getBitmapRect();
        if (rect == null) {
            return;
        }
        int viewW = getWidth();
        int viewH = getHeight();
        if (rect.width() <= viewW) {
            dx = 0;
        } else {
            dx = Math.min(-rect.left, Math.max(viewW - rect.right, dx));
        }
        if (rect.height() <= viewH) {
            dy = 0;
        } else {
            dy = Math.min(-rect.top, Math.max(viewH - rect.bottom, dy));
        }
        if (dx != 0 || dy != 0) {
            suppMatrix.postTranslate(dx, dy);
            setImageMatrix(getImageViewMatrix());
        }
    }

    /**
     * Whether the image can move further in the horizontal direction (dx &gt; 0: its left part can
     * come into view), so that a pager leaves the gesture to it.
     */
    public boolean canScroll(int dx) {
        RectF rect = getBitmapRect();
        if (rect == null || rect.width() <= getWidth() + 1) {
            return false;
        }
        if (dx > 0) {
            return rect.left < 0;
        }
        return rect.right > getWidth();
    }
}
