/*
 * Draws a ring-shaped progress indicator: a full circle stroked in the undone color inside the
 * view, overlaid by an arc in the done color that starts at the top and sweeps clockwise in
 * proportion to progress. Colors, stroke width and margin come from styled attributes in the
 * three-argument constructor or from setters, and each setter requests a redraw.
 */
package com.baidu.hi.widget.progress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.hi.R;

public class CustomProgressBar extends View {

	private int strokeDoneColor;
	private int strokeUndoneColor;
	private int strokeWidth;
	private int strokeMargin;
	private float mProgress = 0.0f;
	private RectF mRectF = new RectF();
	private Paint mPaint = new Paint();

	public CustomProgressBar(Context context) {
		this(context, null);
	}

	public CustomProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.CustomProgressBar, defStyle, 0);
			int n = a.getIndexCount();
			for (int i = 0; i < n; i++) {
				int attr = a.getIndex(i);
				// The literals 0 to 3 are positions in the CustomProgressBar styleable array, so
				// they depend on the order of its entries.
				switch (attr) {
				case 0:
					strokeDoneColor = a.getColor(attr, Color.BLACK);
					break;
				case 1:
					strokeMargin = a.getDimensionPixelSize(attr, 0);
					break;
				case 2:
					strokeUndoneColor = a.getColor(attr, 0);
					break;
				case 3:
					strokeWidth = a.getDimensionPixelSize(attr, 1);
					break;
				default:
					break;
				}
			}
			a.recycle();
		}
	}

	/**
	 * This constructor skips attribute parsing, so colors and sizes stay 0 until the setters are
	 * called.
	 */
	@SuppressLint("NewApi")
	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Progress is a percentage, so 25 gives 25*3.6 = 90 degrees, a quarter ring. The oval is
		// inset by strokeWidth plus strokeMargin on each side: width 100, stroke 4 and margin 2
		// give a rect from 6 to 94.
		float donePercent = mProgress*3.6f;
		//设定画布区域
		mRectF.set(strokeWidth+strokeMargin, strokeWidth+strokeMargin, getMeasuredWidth()-strokeWidth-strokeMargin, getMeasuredHeight()-strokeWidth-strokeMargin);
		//设定画笔属性
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setStyle(Paint.Style.STROKE);
		//画出未进度部分
		mPaint.setColor(strokeUndoneColor);
		// The undone circle is drawn first so that the done arc paints over it.
		canvas.drawArc(mRectF, 0, 360, false, mPaint);
		//画出已经完成部分
		mPaint.setColor(strokeDoneColor);
		// In Android's clockwise-from-three-o'clock angles, 270 is the top of the oval.
		canvas.drawArc(mRectF, 270, donePercent, false, mPaint);
		
	}

	public void setStrokeDoneColor(int strokeDoneColor) {
		this.strokeDoneColor = strokeDoneColor;
		invalidate();
	}

	public void setStrokeUndoneColor(int strokeUndoneColor) {
		this.strokeUndoneColor = strokeUndoneColor;
		invalidate();
	}

	public void setStrokeMargin(int strokeMargin) {
		this.strokeMargin = strokeMargin;
		invalidate();
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
		invalidate();
	}

	/**
	 * Expects 0 to 100; the value is not clamped.
	 */
	public void setProgress(float progress) {
		this.mProgress = progress;
		invalidate();
	}

}
