/*
 * Draws a text bubble pointing at the first visible target view. prepare allocates an offscreen
 * bitmap once and, on the first call that finds a visible target, builds a TextBubble whose
 * direction may flip when the target sits near the bottom. Each draw clears the bitmap, lays out
 * the bubble against the target's current global rect, draws into the bitmap and copies it onto
 * the host canvas, shifted up by the difference between screen height and host height.
 */
package com.baidu.hi.widget.showcase.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.hi.widget.showcase.TextBubble;
import com.baidu.hi.widget.showcase.ViewBounds;
import com.baidu.hi.widget.showcase.target.ShowcaseTarget;
import com.baidu.hi.widget.showcase.target.TargetResult;
import com.baidu.hi.widget.showcase.target.TipsTarget;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class TipsDrawer implements ShowcaseDrawer {

    private ViewBounds mTargetView;

    private View mAnchor;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Starts as the configured direction; locateTarget sets it to 1 for a target near the bottom.
     */
    private @TextPosition int mDirection;

    private float mPanelWidth;
    private float mPanelWidthMin;
    private float mArrowHeight;
    private float mCornerRadius;
    private float mPadding;
    private float mPaddingEnd;
    private float mArrowOffset;

    private float mTextSize;
    private int mTextColor;

    private Bitmap mBitmap;
    private final Paint mPaint;
    /**
     * Screen height minus the host height passed to prepare.
     */
    private int mOffsetY;

    private TextBubble mTipsView;
    private TipsTarget mTarget;

    private TargetResult mTargetResult;

    @Retention(RetentionPolicy.SOURCE)
    public  @interface TextPosition {}

    public TipsDrawer(TargetResult targetResult, View anchor, @TextPosition int direction,
                      float panelWidth, float panelWidthMin, float arrowHeight, float cornerRadius,
                      float tipsTextSize, int tipsTextColor, float padding) {
        mTargetResult = targetResult;
        mAnchor = anchor;
        mDirection = direction;
        mPanelWidth = panelWidth;
        mPanelWidthMin = panelWidthMin;
        mPaint = new Paint();
        mArrowHeight = arrowHeight;
        mCornerRadius = cornerRadius;
        mPadding = padding;
        mPaddingEnd = padding;
        // The arrow offset starts equal to the arrow height, and the end padding equals the
        // padding.
        mArrowOffset = arrowHeight;
        mTextSize = tipsTextSize;
        mTextColor = tipsTextColor;
        // Screen size from display metrics bounds the visible-rect check in draw.
        mScreenWidth = anchor.getContext().getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = anchor.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void prepare(int width, int height, View anchor) {
        // Example: a 1920 px screen and a 1776 px host give an offset of 144, so draw translates
        // the canvas up by 144.
        mOffsetY = mScreenHeight - height;
        mAnchor = anchor;

        // Sized by the first prepare only; later size changes keep this bitmap.
        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        }

        locateTarget(height);
    }

    @Override
    public boolean draw(Canvas canvas, boolean show) {
        // Draws nothing when display is off or when no target has been located.
        if (mTargetView == null || mTargetView.isEmpty() || mTipsView == null || !show) {
            return false;
        }

        // Null when the target is not visible or falls beyond the screen, so nothing is drawn this
        // frame.
        Rect bounds = mTargetView.getVisibleRectWithin(mScreenWidth, mScreenHeight);
        if (bounds == null) {
            return false;
        }

        if (mOffsetY > 0) {
            canvas.translate(0, -mOffsetY);
        }

        canvas.save();
        // Cleared to transparent so the previous frame's bubble does not remain.
        mBitmap.eraseColor(0x00000000);
        Canvas tempCanvas = new Canvas(mBitmap);

        mTipsView.setText(mTarget.getText());
        mTipsView.layoutBubble(mBitmap.getWidth(), bounds);
        mTipsView.draw(tempCanvas);
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);

        canvas.restore();

        return true;
    }

    @Override
    public ShowcaseTarget getTarget() {
        return mTarget;
    }

    @Override
    public boolean onInsideTouch(MotionEvent event) {
        // The bubble is the inside region; a touch on it is consumed and closes only on ACTION_UP
        // while display is on.
        return mTipsView != null && mTipsView.isTouchInside(event);
    }

    @Override
    public boolean onOutsideTouch(MotionEvent event) {
        // Reached only after the inside test fails; with no target or an enabled one, any action,
        // even ACTION_DOWN, reports outside and Showcase closes at once.
        return mTarget == null || mTarget.isEnabled();
    }

    private void locateTarget(int height) {
        // Once a bubble exists, the target stays fixed for the life of this drawer.
        if (mTipsView != null) {
            return;
        }

        System.currentTimeMillis();
        List<ShowcaseTarget> targets = mTargetResult.getTargets();
        // The first entry in list order whose view is found and shown wins; later entries are
        // ignored.
        for (int index = 0; index < targets.size(); index++) {
            TipsTarget target = (TipsTarget) targets.get(index);
            int id = target.getId();

            View view = mAnchor.findViewById(id);
            if (!isViewVisible(view)) {
                continue;
            }

            mTargetView = new ViewBounds(view);

            // Target near the bottom: place the tips above it
            if (height - mTargetView.getRect().bottom < height / 6) {
                // Example: height 1200 gives a threshold of 200; a target whose bottom is at 1050
                // leaves 150, so the direction becomes 1.
                mDirection = 1;
            }

            if (mTipsView == null) {
                // The arrow height is extended by the target's position converted from dp to
                // pixels, and the corner radius is truncated to an int.
                mTipsView = new TextBubble(
                        mPanelWidth, mPanelWidthMin,
                        mArrowHeight + dpToPx(target.getPosition()), (int) mCornerRadius,
                        mPadding, mArrowOffset, mPaddingEnd,
                        mDirection,
                        mTextSize, mTextColor);
            }
            mTarget = target;
            return;
        }
    }

    private boolean isViewVisible(View view) {
        return view != null && view.isShown();
    }

    private float dpToPx(float dp) {
        // Example: 10 dp at a density of 3 gives 30 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mAnchor.getContext().getResources().getDisplayMetrics());
    }
}
