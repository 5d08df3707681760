/*
 * A RelativeLayout that paints a drop shadow behind its children by drawing a transparent
 * rectangle with a paint shadow layer. init reads the shadow color, radius, offsets and a side
 * mask from attributes and configures the paint. onLayout then insets the rectangle by the radius
 * on the chosen sides and by the offsets on the right and bottom. It also sets matching padding so
 * that children sit inside the rectangle. onDraw paints the rectangle before the children are
 * drawn over it.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.baidu.hi.R;

/**
 * @description 带阴影布局，只支持数值类型的阴影，暂不支持shader等特性
 */
public class ShadowLayout extends RelativeLayout {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRectF = new RectF();

    private int shadowColor = 0;
    private float shadowRadius = 0;
    private float shadowDx = 0;
    private float shadowDy = 0;
    /**
     * Each hex digit is one side flag: bit 0 is left, bit 4 is top, bit 8 is right and bit 12 is
     * bottom, so the default 0x1111 selects all four sides.
     */
    private int shadowSides = 0x1111;

    public ShadowLayout(final Context context) {
        this(context, null);
    }

    public ShadowLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);

        float mLeftOffset = 0.f;
        float mTopOffset = 0.f;
        float mRightOffset = getWidth();
        float mBottomOffset = getHeight();

        int mPaddingLeft = 0;
        int mPaddingTop = 0;
        int mPaddingRight = 0;
        int mPaddingBottom = 0;

        final float offset = shadowRadius;

        // Example: radius 10, sides 0x0101 (left and right) and a width of 200 give a rectangle
        // from 10 to 190 with left and right padding of 10, while the top and bottom span the full
        // height.
        if ((shadowSides & (0x1 << 0)) == (0x1 << 0)) {
            mPaddingLeft = (int) offset;
            mLeftOffset = offset;
        }
        if ((shadowSides & (0x1 << 4)) == (0x1 << 4)) {
            mPaddingTop = (int) offset;
            mTopOffset = offset;
        }
        if ((shadowSides & (0x1 << 8)) == (0x1 << 8)) {
            mRightOffset = getWidth() - offset;
            mPaddingRight = (int) offset;
        }
        if ((shadowSides & (0x1 << 12)) == (0x1 << 12)) {
            mBottomOffset = getHeight() - offset;
            mPaddingBottom = (int) offset;
        }

        // The offsets only shrink the right and bottom edges and add the same amount to the
        // padding; a negative offset grows the rectangle and reduces that padding.
        if (shadowDy != 0) {
            mBottomOffset -= shadowDy;
            mPaddingBottom += (int) shadowDy;
        }
        if (shadowDx != 0) {
            mRightOffset -= shadowDx;
            mPaddingRight += (int) shadowDx;
        }

        mRectF.left = mLeftOffset;
        mRectF.top = mTopOffset;
        mRectF.right = mRightOffset;
        mRectF.bottom = mBottomOffset;

        // Padding is recomputed from the shadow settings on every layout, so padding set in XML or
        // from code is overwritten here.
        setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(mRectF, mPaint);
    }

    private void init(final AttributeSet attrs) {
        // Older Android versions do not render shadow layers on non-text drawing under hardware
        // acceleration, so this view draws in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // ViewGroups skip onDraw by default; without this the shadow rectangle would never be
        // painted.
        setWillNotDraw(false); // invoke onDraw

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ShadowLayout);
        if (a != null) {
            final int defaultColor = ContextCompat.getColor(getContext(), android.R.color.black);
            shadowColor = a.getColor(0, defaultColor);
            shadowRadius = a.getDimension(3, 0);
            shadowDx = a.getDimension(1, 0);
            shadowDy = a.getDimension(2, 0);
            shadowSides = a.getInt(4, 0x1111);
            a.recycle();
        }

        mPaint.setAntiAlias(true);
        // Because the fill is transparent, only the shadow layer shows. The shadow takes the
        // configured color, blur radius and offsets.
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }
}
