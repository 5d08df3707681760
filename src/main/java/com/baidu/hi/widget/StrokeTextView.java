/*
 * Draws text with an outline by keeping a second, unattached TextView whose paint uses STROKE
 * style in the stroke color and width read from XML. This view mirrors its layout params, text,
 * measurement and bounds onto that copy, then paints the copy first and its own text on top in
 * onDraw. The copy's text is synced during measure, so text changes reach the outline on the next
 * measure pass.
 */
package com.baidu.hi.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.widget.TextViewCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.hi.R;

/**
 * 支持文字外部描边
 */
@SuppressLint("AppCompatCustomView")
public class StrokeTextView extends TextView {

    /**
     * 描边颜色
     */
    private int mStrokeColor = 0;

    /**
     * 描边粗细(单位:px)
     */
    private int strokeWidth = 0;

    /**
     * 绘制在底层的描边文字
     */
    private final TextView strokeText;

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // textColor is read separately so the text defaults to white only when neither XML nor the
        // default style supplies a color.
        TypedArray colorArray = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.textColor}, defStyleAttr, 0);
        if (!colorArray.hasValue(0)) {
            setTextColor(Color.WHITE);
        }
        colorArray.recycle();

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.StrokeTextView, defStyleAttr, 0);
        // Only attributes that are actually set are visited; getIndex returns the position within
        // R.styleable.StrokeTextView, so case 0 is the stroke color and case 1 the stroke width.
        int n = typedArray.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 0:
                    mStrokeColor = typedArray.getColor(attr, context.getResources().getColor(
                            android.R.color.transparent));
                    break;
                case 1:
                    strokeWidth = typedArray.getDimensionPixelSize(attr, 0);
                    break;
                default:
                    break;
            }
        }

        typedArray.recycle();

        // The copy is built from the same attrs and style, so it takes the same XML text
        // attributes; it must exist before init configures its paint.
        strokeText = new TextView(context, attrs, defStyleAttr);
        init();
    }

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // Auto-sizing between 1 and 12 dip in 1 dip steps is set on the stroke copy only.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(strokeText,
                1, 12, 1, TypedValue.COMPLEX_UNIT_DIP);
        TextPaint strokePaint = strokeText.getPaint();
        // STROKE style draws only the glyph outlines at this pixel width; a width of 0 gives a
        // hairline.
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokeText.setTextColor(mStrokeColor);
        strokeText.setGravity(getGravity());
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // The stroke copy has no parent in this code, so this mirror is how it gets layout params.
        strokeText.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Text is synced lazily at measure time: whenever this view's text differs from the
        // copy's, the copy is updated and a redraw is posted.
        CharSequence textChanged = strokeText.getText();
        if (textChanged == null || !textChanged.equals(getText())) {
            strokeText.setText(getText());
            postInvalidate();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measuring the copy with the same specs keeps both views the same size so the outline
        // lines up with the fill.
        strokeText.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the copy's size matters here, because its draw() is called directly on this view's
        // canvas in onDraw.
        strokeText.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outline is painted first and the normal text over it, so the stroke shows around the
        // glyphs and the fill covers its inner half.
        strokeText.draw(canvas);
        super.onDraw(canvas);
    }
}
