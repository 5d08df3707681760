/*
 * Draws a bitmap scaled into the largest square centred in its bounds, rotated about their centre
 * by an angle that grows one step per frame. start posts the drawable as a Runnable through its
 * callback. Each run advances the angle, redraws, and posts the next frame only while running is
 * set and the layout still reports a refresh, so the loop ends on its own when refreshing stops.
 * stop clears the flag and removes the pending frame.
 */
package com.baidu.hi.ui.swaprefresh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * The spinner of a {@link CustomedSwipeRefreshLayout}: a bitmap that turns while the layout
 * refreshes.
 */
public class SwipeProgressView extends Drawable implements Animatable, Runnable {

    /**
     * Degrees turned per frame, and the frame time in ms.
     */
    static final float STEP_DEGREES = 12f;
    /**
     * A full turn takes 360 / 12 = 30 frames, about 480 ms at 16 ms each.
     */
    static final long FRAME_MS = 16L;

    private final CustomedSwipeRefreshLayout layout;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();
    private Bitmap bitmap;
    private float degrees;
    private boolean running;

    public SwipeProgressView(Context context, CustomedSwipeRefreshLayout layout) {
        this.layout = layout;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidateSelf();
    }

    float getDegrees() {
        return degrees;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        Rect bounds = getBounds();
        int size = Math.min(bounds.width(), bounds.height());
        // For bounds 100 by 60 at the origin, size is 60 and dst is (20, 0, 80, 60); integer
        // halving can lose a pixel when size is odd.
        dst.set(bounds.centerX() - size / 2, bounds.centerY() - size / 2,
                bounds.centerX() + size / 2, bounds.centerY() + size / 2);
        canvas.save();
        canvas.rotate(degrees, bounds.exactCenterX(), bounds.exactCenterY());
        canvas.drawBitmap(bitmap, null, dst, paint);
        canvas.restore();
    }

    @Override
    public void run() {
        // Kept below 360: at 348 the next step gives 360 % 360 = 0.
        degrees = (degrees + STEP_DEGREES) % 360f;
        invalidateSelf();
        // Turns only while its layout refreshes.
        running = running && layout.isRefreshing();
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public void start() {
        // Calling it again while turning doesn't post a second frame.
        if (!running) {
            running = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported translucent because the rotated square doesn't cover the whole bounds and the
        // alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }
}
