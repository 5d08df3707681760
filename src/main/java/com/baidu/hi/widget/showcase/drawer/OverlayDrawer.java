/*
 * Paints a full-screen image over the host and darkens the status bar while it is displayed.
 * prepare records the size, picks the first target that is either unanchored (id 0) or whose view
 * spans the full width, and starts one background decode of that target's image path. When
 * decoding finishes the bitmap is stored and the host invalidated, so the next draw stretches it
 * over the stored size. Any ACTION_UP counts as a touch both inside and outside, and the inside
 * test also frees the bitmap.
 */
package com.baidu.hi.widget.showcase.drawer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.hi.widget.showcase.StatusBarTinter;
import com.baidu.hi.widget.showcase.target.OverlayTarget;
import com.baidu.hi.widget.showcase.target.ShowcaseTarget;
import com.baidu.hi.widget.showcase.target.TargetManager;
import com.baidu.hi.widget.showcase.target.TargetResult;

import java.lang.ref.WeakReference;
import java.util.List;

public class OverlayDrawer implements ShowcaseDrawer {

    private ViewGroup mParent;
    private Bitmap mBitmap;
    private StatusBarTinter mStatusBarTinter;

    /**
     * Created once; later prepare calls start no new load even if a different target is chosen.
     */
    private BitmapLoadTask mLoadTask;
    private TargetResult mTargetResult;
    private OverlayTarget mOverlayTarget;

    private int mWidth;
    private int mHeight;

    public OverlayDrawer(ViewGroup parent, @NonNull TargetResult targetResult) {
        mParent = parent;
        // StatusBarTinter throws IllegalArgumentException unless the parent's context is an
        // Activity.
        mStatusBarTinter = new StatusBarTinter(mParent.getContext());
        mTargetResult = targetResult;
    }

    @Override
    public void prepare(int width, int height, View view) {
        mWidth = width;
        mHeight = height;

        // Recomputed on each prepare, so getTarget reports the latest match, which may be null.
        mOverlayTarget = findVisibleTarget(width);
        if (mOverlayTarget != null && mLoadTask == null) {
            mLoadTask = new BitmapLoadTask(this, mOverlayTarget);
            mLoadTask.execute();
        }
    }

    private OverlayTarget findVisibleTarget(int width) {
        List<ShowcaseTarget> list = mTargetResult.getTargets();

        for (ShowcaseTarget item : list) {
            // The cast assumes every entry of the result is an OverlayTarget.
            OverlayTarget target = (OverlayTarget) item;

            int id = target.getId();
            //不需要定位的直接显示
            if (id == 0) {
                return target;
            }
            View view = mParent.findViewById(id);
            if (view != null && isFullWidth(view, width)) {
                return target;
            }
        }

        return null;
    }

    private boolean isFullWidth(View view, int width) {
        Rect rect = new Rect();
        boolean visible = view.getLocalVisibleRect(rect);
        // With width 1080, a local visible rect from 0 to 1080 matches; a narrower or horizontally
        // clipped view does not.
        return visible && rect.left == 0 && rect.right == width;
    }

    @Override
    public boolean draw(Canvas canvas, boolean show) {
        // Returning false while the image is still loading keeps Showcase's mShowing false, so
        // touches pass through until it arrives.
        if (show && mBitmap == null) {
            return false;
        }

        if (show) {
            // Half-transparent black, composited over the status bar color saved by the tinter.
            mStatusBarTinter.tintStatusBar(0x80000000);

            canvas.save();
            Rect dstRect = new Rect(0, 0, mWidth, mHeight);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            // A null source rect draws the whole bitmap scaled into dstRect; filtering smooths
            // that scaling.
            canvas.drawBitmap(mBitmap,null,dstRect,paint);
            canvas.restore();
            return true;
        } else {
            // Each draw with display off puts back the original status bar color.
            mStatusBarTinter.restoreStatusBar();
            return false;
        }
    }

    @Override
    public ShowcaseTarget getTarget() {
        return mOverlayTarget;
    }

    @Override
    public boolean onInsideTouch(MotionEvent event) {
        boolean touched = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                //Click to close, release bitmap
                if (mBitmap != null) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
                touched = true;
                break;
            default:break;
        }
        return touched;
    }

    @Override
    public boolean onOutsideTouch(MotionEvent event) {
        boolean touched = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                touched = true;
                break;
            default:break;
        }

        return touched;
    }

    private void setBitmap(@NonNull Bitmap bitmap) {
        mBitmap = bitmap;
        mParent.invalidate();
    }

    /**
     * Static and holding only a weak reference, so a pending load does not keep the drawer alive;
     * the result is dropped if the drawer is gone.
     */
    private static class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private OverlayTarget mTarget;
        private WeakReference<OverlayDrawer> mOwnerRef;

        public BitmapLoadTask(OverlayDrawer owner, OverlayTarget target) {
            super();
            mOwnerRef = new WeakReference<>(owner);
            mTarget = target;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The stored path goes through resolveText first; a null or empty result, or a file
            // decodeFile cannot read, leaves the overlay without an image.
            String path = TargetManager.getInstance().resolveText(mTarget.getPath());
            if (path == null || path.length() == 0) {
                return null;
            }

            return BitmapFactory.decodeFile(path);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            OverlayDrawer drawer = mOwnerRef.get();
            if (bitmap != null && drawer != null) {
                drawer.setBitmap(bitmap);
            }
        }
    }
}
