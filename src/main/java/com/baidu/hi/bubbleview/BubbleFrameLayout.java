/*
 * Draws its own background as one filled path: a rounded rectangle plus, when an arrow direction
 * is set, a triangle on the top or bottom edge. setArrow stores the direction and the x the arrow
 * points at, moves the top or bottom padding to make room for the arrow so children sit inside the
 * body, and invalidates. onDraw rebuilds the path from the current size on every draw. The fill
 * colour comes from setFillColor or setBackgroundColor.
 */
package com.baidu.hi.bubbleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * A frame drawn as a rounded bubble with an arrow on its top or bottom edge, pointing at a given x.
 */
public class BubbleFrameLayout extends FrameLayout {

    public enum ArrowDirection {
        None,
        Up,
        Down
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final float arrowHeight;
    private final float arrowWidth;
    private final float cornerRadius;
    private ArrowDirection arrowDirection = ArrowDirection.None;
    private float arrowX = -1;

    public BubbleFrameLayout(Context context) {
        this(context, null);
    }

    public BubbleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without this the bubble would never be painted.
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in pixels: on a density of 2.0 the arrow is 12 px high and 24 px wide, and the
        // 4 dp corner radius is 8 px.
        arrowHeight = 6 * density;
        arrowWidth = 12 * density;
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics());
        paint.setColor(0xE6333333);
        paint.setStyle(Paint.Style.FILL);
        // Top and bottom padding are always overwritten here and in setArrow, so padding given in
        // XML for those edges is lost; left and right are kept.
        updatePadding();
    }

    public void setFillColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public ArrowDirection getArrowDirection() {
        return arrowDirection;
    }

    /**
     * @param direction which edge carries the arrow
     * @param x         where the arrow points, from the left edge; -1 for the middle
     */
    public void setArrow(ArrowDirection direction, float x) {
        this.arrowDirection = direction;
        this.arrowX = x;
        updatePadding();
        invalidate();
    }

    private void updatePadding() {
        // The cast truncates, so with a density of 1.33 the arrow is 7.98 px high but the padding
        // is 7 px.
        int top = arrowDirection == ArrowDirection.Up ? (int) arrowHeight : 0;
        int bottom = arrowDirection == ArrowDirection.Down ? (int) arrowHeight : 0;
        setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The body rectangle gives up arrowHeight on the arrow's edge so the triangle fits between
        // the body and the view's edge.
        float top = arrowDirection == ArrowDirection.Up ? arrowHeight : 0;
        float bottom = arrowDirection == ArrowDirection.Down ? height - arrowHeight : height;
        rect.set(0, top, width, bottom);
        path.reset();
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        // A negative arrowX means the centre. The clamp keeps the triangle's base off the rounded
        // corners: with width 200, radius 8 and arrow width 24, x stays in [20, 180], so an arrowX
        // of 5 becomes 20.
        float x = arrowX < 0 ? width / 2 : arrowX;
        x = Math.max(cornerRadius + arrowWidth / 2, Math.min(x, width - cornerRadius - arrowWidth / 2));
        if (arrowDirection == ArrowDirection.Up) {
            // The base lies on the body's top edge and the tip touches y 0; close joins the third
            // side.
            path.moveTo(x - arrowWidth / 2, top);
            path.lineTo(x, 0);
            path.lineTo(x + arrowWidth / 2, top);
            path.close();
        } else if (arrowDirection == ArrowDirection.Down) {
            path.moveTo(x - arrowWidth / 2, bottom);
            path.lineTo(x, height);
            path.lineTo(x + arrowWidth / 2, bottom);
            path.close();
        }
        // onDraw runs before the children are drawn, so the content appears on top of the bubble.
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The colour goes to the bubble's fill rather than to a view background, so the arrow
        // shape keeps being drawn.
        setFillColor(color == 0 ? Color.TRANSPARENT : color);
    }
}
