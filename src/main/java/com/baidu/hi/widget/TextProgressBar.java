/*
 * Draws a filled circle, a full ring around it, a 60 degree arc that advances 5 degrees on each
 * frame, and the stored progress as centered percentage text. Sizes and colors come from XML once
 * at construction and are baked into the paints. onDraw requests another frame every time it runs,
 * so the arc keeps spinning for as long as the view is drawn.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.baidu.hi.R;

/**
 * 自定义文字进度条
 */
public class TextProgressBar extends ProgressBar {

    private Paint textPaint;

    private Paint backgroundPaint;

    private Paint progressPaint;

    private Paint mCirclePaint;

    // 圆形的半径
    private float mRadius;

    // 圆环的宽度
    private float mStrokeWidth;

    // 圆形的颜色
    private int circleColor;

    // 圆环的背景色
    private int backgroundColor;

    // 圆环进度条的颜色
    private int progressColor;

    // 圆环的半径
    private float arcRadius;

    // 进度
    private int mProgress;

    // 绘制时控制文字绘制的y坐标
    private float textOffset;

    // 圆环进度条绘制角度属性
    private float startAngle = 0f;

    private RectF arcRect;

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    /**
     * 获取所有自定义属性
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().
                obtainStyledAttributes(attrs, R.styleable.TextProgressbarView, 0, 0);
        // Indexes 0 to 4 are positions within R.styleable.TextProgressbarView; defaults are an
        // 80px radius, a 10px ring and white for all three colors.
        mRadius = typedArray.getDimension(2, 80f);
        mStrokeWidth = typedArray.getDimension(4, 10f);
        circleColor = typedArray.getColor(1,
                android.graphics.Color.WHITE);
        backgroundColor = typedArray.getColor(3,
                android.graphics.Color.WHITE);
        progressColor = typedArray.getColor(0,
                android.graphics.Color.WHITE);
        // A stroke is centered on its path, so adding half the stroke width puts the ring's inner
        // edge on the circle's edge; e.g. radius 80 and stroke 10 give 85.
        arcRadius = mRadius + mStrokeWidth / 2;
    }

    /**
     * 初始化所有画笔
     */
    private void initPaints() {
        mProgress = 0;
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(circleColor);
        mCirclePaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(mStrokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(mStrokeWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setARGB(255, 255, 255, 255);
        // Text size is half the circle radius, e.g. 40px for radius 80.
        textPaint.setTextSize(mRadius / 2f);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        //使canvas.drawText(progress,xPoint,yPoint,textPaint)，yPoint代表的是文字基线的y坐标
        textOffset = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        arcRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int xPoint = getWidth() / 2;
        int yPoint = getHeight() / 2;
        canvas.drawCircle(xPoint, yPoint, mRadius, mCirclePaint);

        // 绘制不加载进度时显示的背景
        arcRect.left = xPoint - arcRadius;
        arcRect.top = yPoint - arcRadius;
        // right and bottom reduce to the center plus arcRadius, giving a square of side 2 *
        // arcRadius around the center.
        arcRect.right = (xPoint - arcRadius) + arcRadius * 2;
        arcRect.bottom = (yPoint - arcRadius) + arcRadius * 2;
        // The full 360 degree sweep draws the background ring, which the progress arc then paints
        // over.
        canvas.drawArc(arcRect, 0f, 360f, false, backgroundPaint);

        canvas.drawArc(arcRect, startAngle, 60f, false, progressPaint);
        // The angle stays within 0 to 355, so 72 frames make one full turn.
        startAngle += 5f;
        startAngle = startAngle % 360f;

        // A negative progress hides the percentage text.
        if (mProgress >= 0) {
            String progress = mProgress + "%";
            float xTextPaint = xPoint - textPaint.measureText(progress, 0, progress.length()) / 2;
            canvas.drawText(progress, xTextPaint, yPoint + textOffset / 4, textPaint);
        }
        // Invalidating from onDraw schedules the next frame, which drives the rotation.
        invalidate();
    }

    /**
     * 更新显示的进度
     *
     * @param progress : 进度
     */
    @Override
    public void setProgress(int progress) {
        // Only stores the value; the continuous redraw from onDraw displays it.
        mProgress = progress;
    }
}
